/*
 * Classifies media type strings as JSON or exactly application/json, and detects whether
 * parameters are present.
 */
package com.galdalor.oss.boat.quay.ruleset.util

object MediaTypeUtil {

    private const val APPLICATION_JSON = "application/json"

    fun isJson(mediaType: String): Boolean {
        return mediaType.baseType().let { it == APPLICATION_JSON || it.endsWith("+json") }
    }

    fun isApplicationJson(mediaType: String): Boolean {
        return mediaType.baseType() == APPLICATION_JSON
    }

    fun hasParameters(mediaType: String): Boolean {
        return mediaType.contains(";")
    }

    /**
     * Drops parameters, surrounding whitespace and case, so "Application/JSON; charset=utf-8"
     * yields application/json.
     */
    private fun String.baseType() = this.substringBefore(";").trim().lowercase()
}
