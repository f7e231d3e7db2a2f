package com.galdalor.oss.boat.quay.ruleset.util

import javatools.parsers.PlingStemmer

object WordUtil {

    fun isPlural(word: String): Boolean {
        return word in PLURAL_WHITELIST || PlingStemmer.isPlural(word)
    }

    // whitelist for plural words which are wrongly assumed to be singular
    private val PLURAL_WHITELIST = setOf("portal", "apis")
}
