/*
 * Immutable value holding the guard's live monitoring state, with defaults that describe an idle
 * state that has never been updated.
 */
package com.melvanix.android

/**
 * Coordinates are null when no position is known, and empty strings or zero timestamps mean
 * nothing has been recorded yet.
 */
data class GuardLiveSnapshot(
    val status: String = "Monitoring: wyłączony",
    val lastPilotMac: String = "",
    val lastPilotLat: Double? = null,
    val lastPilotLon: Double? = null,
    val lastDroneMac: String = "",
    val lastDroneLat: Double? = null,
    val lastDroneLon: Double? = null,
    val lastPilotSeenTsMs: Long = 0L,
    val zonesEnabled: Boolean = false,
    val criticalZonesJson: String = "",
    val coveragePointsJson: String = "",
    val inCriticalZone: Boolean = false,
    val serviceRunning: Boolean = false,
    val updatedAtMs: Long = 0L
)
