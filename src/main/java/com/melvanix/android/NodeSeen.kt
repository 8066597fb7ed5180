/*
 * Mutable record of the port a node was last seen on, when, and optional signal readings.
 */
package com.melvanix.android

data class NodeSeen(
    var port: String,
    var lastSeenTs: Double,
    var rssi: Double? = null,
    var snr: Double? = null,
)
