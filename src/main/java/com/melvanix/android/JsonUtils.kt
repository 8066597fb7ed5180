/*
 * Lenient converters that turn loosely typed values, such as those read from org.json objects,
 * into Int, Double, Boolean or String with a fallback. The JSONObject readers at the end treat a
 * missing key and an explicit JSON null the same way.
 */
package com.melvanix.android

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fractional numbers truncate toward zero, so 2.9 gives 2 and -2.9 gives -2; a string must parse
 * as a whole integer, so "2.5" yields the default.
 */
internal fun Any?.asInt(default: Int = 0): Int = when (this) {
    null -> default
    is Int -> this
    is Long -> toInt()
    is Float -> toInt()
    is Double -> toInt()
    is Number -> toInt()
    is String -> toIntOrNull() ?: default
    is Boolean -> if (this) 1 else 0
    else -> default
}

internal fun Any?.asDouble(default: Double? = null): Double? = when (this) {
    null -> default
    is Double -> this
    is Float -> toDouble()
    is Int -> toDouble()
    is Long -> toDouble()
    is Number -> toDouble()
    is String -> toDoubleOrNull() ?: default
    else -> default
}

/**
 * Only Int and Long count as numbers here, so 1.0 falls to the default; any string other than "1"
 * or "true" returns false rather than the default.
 */
internal fun Any?.asBoolean(default: Boolean = false): Boolean = when (this) {
    null -> default
    is Boolean -> this
    is Int -> this != 0
    is Long -> this != 0L
    is String -> this == "1" || equals("true", ignoreCase = true)
    else -> default
}

internal fun Any?.asText(default: String = ""): String =
    when (this) {
        null -> default
        else -> toString()
    }

internal fun decodePathPart(raw: String): String =
    URLDecoder.decode(raw, StandardCharsets.UTF_8.name())

internal fun jsonArrayOf(vararg values: Any?): JSONArray = JSONArray().apply {
    values.forEach { put(it) }
}

internal fun JSONObject.optStringSafe(key: String, default: String = ""): String =
    if (has(key) && !isNull(key)) optString(key, default) else default

internal fun JSONObject.optDoubleSafe(key: String): Double? =
    if (has(key) && !isNull(key)) opt(key).asDouble() else null

/**
 * A present but non-numeric value such as "abc" gives 0 here, whereas optDoubleSafe gives null for
 * the same value.
 */
internal fun JSONObject.optIntSafe(key: String): Int? =
    if (has(key) && !isNull(key)) opt(key).asInt() else null
