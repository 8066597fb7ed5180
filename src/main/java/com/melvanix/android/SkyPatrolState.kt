package com.melvanix.android

import android.content.res.AssetManager
import org.json.JSONObject

private const val MAX_EVENTS = 600

private const val MAX_TRAIL_POINTS = 120

private const val NODE_ACTIVITY_TIMEOUT_S = 90.0

private const val NODE_HEARTBEAT_TIMEOUT_S = 210.0

private const val ACTIVE_WINDOW_S = 120.0

private const val UNKNOWN_HOLD_S = 8.0

private const val ELRS_UNKNOWN_HOLD_S = 10.0

/**
 * Node ids "1" to "8", all expected to have role "A".
 */
internal val EXPECTED_NODES: Map<String, String> = (1..8).associate { it.toString() to "A" }

/**
 * Known aliases map to A/B/C. Anything else is returned trimmed and uppercased, e.g. " x1 "
 * becomes "X1".
 */
internal fun normalizeNodeRole(raw: String): String {
    val role = raw.trim().lowercase()
    return when (role) {
        "det_a", "a" -> "A"
        "elrs24", "elrs", "b" -> "B"
        "radio", "unknown", "c" -> "C"
        else -> raw.trim().uppercase()
    }
}

/**
 * An empty source counts as A, and any unrecognised value falls to C.
 */
internal fun normalizeSourceClass(raw: String): String {
    return when (raw.trim().lowercase()) {
        "a", "det_a", "" -> "A"
        "b", "elrs24", "elrs" -> "B"
        else -> "C"
    }
}

internal fun sanitizeIncomingPayload(payload: JSONObject): JSONObject {
    // Copied through a string round trip so the caller's payload is never modified.
    val clean = JSONObject(payload.toString())
    val role = clean.opt("node_role").asText().trim()
    if (role.isNotEmpty()) {
        clean.put("node_role", normalizeNodeRole(role))
    }
    if (clean.has("unknown_source") && !clean.isNull("unknown_source")) {
        clean.put("unknown_source", normalizeSourceClass(clean.opt("unknown_source").asText()))
    }
    // Runs after normalisation, so an ELRS presence flag always wins and forces class B.
    if (clean.opt("elrs24_presence").asBoolean()) {
        clean.put("unknown_source", "B")
    }
    return clean
}

/**
 * Never throws. On any failure it returns loaded=false with zero counts and the error text.
 */
fun loadSignatureStats(assets: AssetManager): SignatureStats {
    return try {
        assets.open("web/signatures/drone_wifi_ble_signatures.json")
            .bufferedReader()
            .use { reader ->
                val raw = reader.readText()
                val root = JSONObject(raw)
                SignatureStats(
                    loaded = true,
                    wifiRules = root.optJSONArray("wifi_ssid_rules")?.length() ?: 0,
                    bleRules = root.optJSONArray("ble_name_rules")?.length() ?: 0,
                    ouiRules = root.optJSONArray("oui_rules")?.length() ?: 0
                )
            }
    } catch (err: Exception) {
        SignatureStats(
            loaded = false,
            wifiRules = 0,
            bleRules = 0,
            ouiRules = 0,
            lastError = err.message ?: "signature_load_failed"
        )
    }
}

internal fun Position.toJson(): JSONObject {
    return JSONObject()
        .put("lat", lat)
        .put("lon", lon)
        .put("alt", alt)
        .put("rssi", rssi)
        .put("snr", snr)
        .put("node_id", nodeId)
        .put("ts", ts)
}
