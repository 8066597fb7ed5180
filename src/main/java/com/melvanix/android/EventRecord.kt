/*
 * Pairs a numeric timestamp and a kind label with a JSON payload.
 */
package com.melvanix.android

import org.json.JSONObject

data class EventRecord(
    val ts: Double,
    val kind: String,
    val payload: JSONObject,
)
