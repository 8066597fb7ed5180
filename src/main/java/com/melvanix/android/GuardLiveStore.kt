/*
 * Persists a GuardLiveSnapshot to a private SharedPreferences file and rebuilds it on read. save
 * writes every field in one editor batch, storing each coordinate pair as raw Double bits plus a
 * presence flag. load uses that flag to decide whether to return the coordinates or null. Readers
 * always get a full snapshot, and keys never written fall back to the same defaults as the data
 * class.
 */
package com.melvanix.android

import android.content.Context

object GuardLiveStore {
    private const val PREFS_NAME = "sky_patrol_guard_live"

    private const val KEY_STATUS = "status"

    private const val KEY_LAST_PILOT_MAC = "last_pilot_mac"
    /**
     * The presence flags exist because a stored long cannot be null, so they keep a saved 0.0
     * apart from having no position at all.
     */
    private const val KEY_HAS_LAST_PILOT_POS = "has_last_pilot_pos"
    private const val KEY_LAST_PILOT_LAT = "last_pilot_lat"
    private const val KEY_LAST_PILOT_LON = "last_pilot_lon"

    private const val KEY_LAST_DRONE_MAC = "last_drone_mac"
    private const val KEY_HAS_LAST_DRONE_POS = "has_last_drone_pos"
    private const val KEY_LAST_DRONE_LAT = "last_drone_lat"
    private const val KEY_LAST_DRONE_LON = "last_drone_lon"

    private const val KEY_LAST_PILOT_SEEN_TS_MS = "last_pilot_seen_ts_ms"

    private const val KEY_ZONES_ENABLED = "zones_enabled"
    private const val KEY_CRITICAL_ZONES_JSON = "critical_zones_json"
    private const val KEY_COVERAGE_POINTS_JSON = "coverage_points_json"
    private const val KEY_IN_CRITICAL_ZONE = "in_critical_zone"

    private const val KEY_SERVICE_RUNNING = "service_running"
    private const val KEY_UPDATED_AT_MS = "updated_at_ms"

    /**
     * Coordinates are decoded only when their flag is true, so the 0L fallback, which decodes to
     * 0.0, is never returned as a real position.
     */
    fun load(context: Context): GuardLiveSnapshot {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val hasPilotPos = prefs.getBoolean(KEY_HAS_LAST_PILOT_POS, false)
        val lastPilotLat = if (hasPilotPos) Double.fromBits(prefs.getLong(KEY_LAST_PILOT_LAT, 0L)) else null
        val lastPilotLon = if (hasPilotPos) Double.fromBits(prefs.getLong(KEY_LAST_PILOT_LON, 0L)) else null

        val hasDronePos = prefs.getBoolean(KEY_HAS_LAST_DRONE_POS, false)
        val lastDroneLat = if (hasDronePos) Double.fromBits(prefs.getLong(KEY_LAST_DRONE_LAT, 0L)) else null
        val lastDroneLon = if (hasDronePos) Double.fromBits(prefs.getLong(KEY_LAST_DRONE_LON, 0L)) else null

        return GuardLiveSnapshot(
            status = prefs.getString(KEY_STATUS, "Monitoring: wyłączony").orEmpty(),
            lastPilotMac = prefs.getString(KEY_LAST_PILOT_MAC, "").orEmpty(),
            lastPilotLat = lastPilotLat,
            lastPilotLon = lastPilotLon,
            lastDroneMac = prefs.getString(KEY_LAST_DRONE_MAC, "").orEmpty(),
            lastDroneLat = lastDroneLat,
            lastDroneLon = lastDroneLon,
            lastPilotSeenTsMs = prefs.getLong(KEY_LAST_PILOT_SEEN_TS_MS, 0L),
            zonesEnabled = prefs.getBoolean(KEY_ZONES_ENABLED, false),
            criticalZonesJson = prefs.getString(KEY_CRITICAL_ZONES_JSON, "").orEmpty(),
            coveragePointsJson = prefs.getString(KEY_COVERAGE_POINTS_JSON, "").orEmpty(),
            inCriticalZone = prefs.getBoolean(KEY_IN_CRITICAL_ZONE, false),
            serviceRunning = prefs.getBoolean(KEY_SERVICE_RUNNING, false),
            updatedAtMs = prefs.getLong(KEY_UPDATED_AT_MS, 0L)
        )
    }

    fun save(context: Context, snapshot: GuardLiveSnapshot) {
        // A pair counts as present only when both halves are non-null; a latitude without a
        // longitude is dropped, and load then returns null for both.
        val hasPilotPos = snapshot.lastPilotLat != null && snapshot.lastPilotLon != null
        val hasDronePos = snapshot.lastDroneLat != null && snapshot.lastDroneLon != null
        // Zero or negative timestamps are replaced with the current time, so a default snapshot
        // saved with updatedAtMs 0 is read back with the moment of the save.
        val safeUpdatedAt = if (snapshot.updatedAtMs > 0L) snapshot.updatedAtMs else System.currentTimeMillis()

        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_STATUS, snapshot.status)
            .putString(KEY_LAST_PILOT_MAC, snapshot.lastPilotMac)
            .putBoolean(KEY_HAS_LAST_PILOT_POS, hasPilotPos)
            .putString(KEY_LAST_DRONE_MAC, snapshot.lastDroneMac)
            .putBoolean(KEY_HAS_LAST_DRONE_POS, hasDronePos)
            .putLong(KEY_LAST_PILOT_SEEN_TS_MS, snapshot.lastPilotSeenTsMs)
            .putBoolean(KEY_ZONES_ENABLED, snapshot.zonesEnabled)
            .putString(KEY_CRITICAL_ZONES_JSON, snapshot.criticalZonesJson)
            .putString(KEY_COVERAGE_POINTS_JSON, snapshot.coveragePointsJson)
            .putBoolean(KEY_IN_CRITICAL_ZONE, snapshot.inCriticalZone)
            .putBoolean(KEY_SERVICE_RUNNING, snapshot.serviceRunning)
            .putLong(KEY_UPDATED_AT_MS, safeUpdatedAt)

        // SharedPreferences has no double type, so toRawBits stores the exact 64-bit value as a
        // long, and the else branch removes stale coordinates left by an earlier save.
        if (hasPilotPos) {
            editor.putLong(KEY_LAST_PILOT_LAT, snapshot.lastPilotLat!!.toRawBits())
            editor.putLong(KEY_LAST_PILOT_LON, snapshot.lastPilotLon!!.toRawBits())
        } else {
            editor.remove(KEY_LAST_PILOT_LAT)
            editor.remove(KEY_LAST_PILOT_LON)
        }

        if (hasDronePos) {
            editor.putLong(KEY_LAST_DRONE_LAT, snapshot.lastDroneLat!!.toRawBits())
            editor.putLong(KEY_LAST_DRONE_LON, snapshot.lastDroneLon!!.toRawBits())
        } else {
            editor.remove(KEY_LAST_DRONE_LAT)
            editor.remove(KEY_LAST_DRONE_LON)
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after this call sees the new values.
        editor.apply()
    }
}
