/*
 * Mutable per-node record of role, last-seen and heartbeat times, signal readings, port, uptime,
 * flags and sequence.
 */
package com.melvanix.android

/**
 * Only nodeId must be given; every other field has a default.
 */
data class NodeInfo(
    var nodeId: String,
    var role: String = "unknown",
    var lastSeenTs: Double = 0.0,
    var lastHbTs: Double = 0.0,
    var lastRssi: Double? = null,
    var lastSnr: Double? = null,
    var port: String = "",
    var uptimeS: Int? = null,
    var flags: Int = 0,
    var seq: Int? = null,
)
