/*
 * Builds JSON pointers by appending escaped tokens to a base pointer; pathPointer starts them from
 * /paths.
 */
package com.galdalor.oss.boat.quay.ruleset.util

import com.fasterxml.jackson.core.JsonPointer
import org.zalando.zally.core.plus
import org.zalando.zally.core.toEscapedJsonPointer
import org.zalando.zally.core.toJsonPointer

object PointerUtil {

    fun pointer(base: JsonPointer, vararg tokens: Any): JsonPointer {
        // Each token is stringified and escaped, so a path such as /users/{id} stays one pointer
        // segment.
        return tokens.fold(base) { pointer, token -> pointer + token.toString().toEscapedJsonPointer() }
    }

    fun pathPointer(path: String, vararg tokens: Any): JsonPointer {
        return pointer("/paths".toJsonPointer(), path, *tokens)
    }
}
