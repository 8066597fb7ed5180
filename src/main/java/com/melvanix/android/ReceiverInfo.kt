/*
 * Mutable record of a port's status, when that status last changed, an optional last-seen time,
 * and the last error text.
 */
package com.melvanix.android

data class ReceiverInfo(
    var port: String,
    var status: String,
    var lastChangeTs: Double,
    var lastSeenTs: Double? = null,
    var lastError: String = "",
)
