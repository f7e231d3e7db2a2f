package com.galdalor.oss.boat.quay.ruleset.util

object PathUtil {

    fun segments(path: String): List<String> {
        return path.split(slashes).filter { it.isNotEmpty() }
    }

    fun resourceSegments(path: String, prefixes: Collection<String>): List<String> {
        val segments = segments(path).let {
            when {
                // remove prefix (like api)
                it.firstOrNull() in prefixes -> it.drop(1)
                else -> it
            }
        }
        return segments.let {
            when {
                // remove version (like v1)
                segments.firstOrNull()?.matches(versionSegment) == true -> it.drop(1)
                else -> it
            }
        }
    }

    /** Returns the version from the path, e.g., 1 for "/api/v1", or null for "/path/". */
    fun version(path: String): Int? {
        return segments(path).firstNotNullOfOrNull {
            versionSegment.matchEntire(it)
        }?.groupValues?.get(1)?.toIntOrNull()
    }

    private val slashes = "/+".toRegex()
    private val versionSegment = "v(\\d+)".toRegex()
}
