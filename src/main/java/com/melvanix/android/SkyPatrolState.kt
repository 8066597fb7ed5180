/*
 * Keeps the live picture of detected targets, receiver ports and detector nodes in memory, and
 * reads back JSONL log files from logsDir. ingest sanitizes each incoming payload and logs it,
 * then, under one lock, updates the receiver, the node and the target keyed by MAC, appending
 * bounded events that are also logged. snapshot reads the same maps under that lock to build the
 * JSON view, and clears expired unknown-signal state as a side effect. historyIndex,
 * historyDetails and deleteHistory work on the files in logsDir; deleting the active log first
 * swaps in a new AppLogger under the lock.
 */
package com.melvanix.android

import android.content.res.AssetManager
import java.io.File
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cap on the in-memory event deque; appendEvent drops the oldest event once 600 are held.
 */
private const val MAX_EVENTS = 600

/**
 * Cap on per-target drone trail points; ingest trims the oldest points beyond 120.
 */
private const val MAX_TRAIL_POINTS = 120

/**
 * A node counts as online if any message arrived within 90 s, even without a recent heartbeat.
 */
private const val NODE_ACTIVITY_TIMEOUT_S = 90.0

/**
 * A heartbeat keeps a node online for up to 210 s, longer than plain activity does.
 */
private const val NODE_HEARTBEAT_TIMEOUT_S = 210.0

/**
 * Targets, and per-target node sightings, older than 120 s are left out of snapshots but stay in
 * memory.
 */
private const val ACTIVE_WINDOW_S = 120.0

/**
 * How long unknown-presence data survives after its last hit before snapshot clears it.
 */
private const val UNKNOWN_HOLD_S = 8.0

private const val ELRS_UNKNOWN_HOLD_S = 10.0

/**
 * Node ids "1" to "8" all default to role A. snapshot always lists these eight, and ingest uses
 * this role for a new node; any other id starts as "unknown".
 */
internal val EXPECTED_NODES: Map<String, String> = (1..8).associate { it.toString() to "A" }

/**
 * Matching ignores case and surrounding spaces, and unrecognised roles are kept as uppercase text,
 * for example " det_a " gives "A" and "x2" gives "X2".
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
 * Unlike node roles, every unrecognised value collapses to C, and an empty string counts as A, for
 * example "ELRS" gives "B" and "radio" or "foo" give "C".
 */
internal fun normalizeSourceClass(raw: String): String {
    return when (raw.trim().lowercase()) {
        "a", "det_a", "" -> "A"
        "b", "elrs24", "elrs" -> "B"
        else -> "C"
    }
}

/**
 * Reparsing the serialized text yields a separate object, so the caller's payload is never
 * modified. The elrs24_presence override runs after source normalization, so it wins over any
 * supplied unknown_source.
 */
internal fun sanitizeIncomingPayload(payload: JSONObject): JSONObject {
    val clean = JSONObject(payload.toString())
    val role = clean.opt("node_role").asText().trim()
    if (role.isNotEmpty()) {
        clean.put("node_role", normalizeNodeRole(role))
    }
    if (clean.has("unknown_source") && !clean.isNull("unknown_source")) {
        clean.put("unknown_source", normalizeSourceClass(clean.opt("unknown_source").asText()))
    }
    if (clean.opt("elrs24_presence").asBoolean()) {
        clean.put("unknown_source", "B")
    }
    return clean
}

/**
 * Only counts the entries in the three rule arrays; a missing array counts as 0, and any failure,
 * such as a missing asset or bad JSON, returns loaded=false with the exception message.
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
                    wifiSsidRules = root.optJSONArray("wifi_ssid_rules")?.length() ?: 0,
                    bleNameRules = root.optJSONArray("ble_name_rules")?.length() ?: 0,
                    ouiRules = root.optJSONArray("oui_rules")?.length() ?: 0
                )
            }
    } catch (err: Exception) {
        SignatureStats(
            loaded = false,
            wifiSsidRules = 0,
            bleNameRules = 0,
            ouiRules = 0,
            error = err.message ?: "signature_load_failed"
        )
    }
}

/**
 * org.json's put removes the key when the value is null, so absent alt, rssi, snr or node_id are
 * simply omitted from the output.
 */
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

/**
 * Mutable session state shared between the receiver threads that call ingest and the HTTP side
 * that calls snapshot and the history methods; the maps and the event deque are touched only while
 * holding lock.
 */
class SkyPatrolState(
    private val logsDir: File,
    private var logger: AppLogger,
    private val signaturesPath: String,
    private val signatureStats: SignatureStats
) {
    /**
     * Also guards swapping the logger in deleteHistory.
     */
    private val lock = Any()
    /**
     * Keyed by the lowercased, trimmed MAC; insertion order is kept, but snapshot re-sorts by age.
     */
    private val targets = linkedMapOf<String, TargetInfo>()
    private val receivers = linkedMapOf<String, ReceiverInfo>()
    private val nodes = linkedMapOf<String, NodeInfo>()
    private val events = ArrayDeque<EventRecord>()
    private val sessionStartTs = nowSec()
    /**
     * The ELRS calibration window is 30 s from construction; snapshot reports the seconds left,
     * rounded up.
     */
    private val elrsCalibrationUntilTs = sessionStartTs + 30.0

    /**
     * Writes the signature database status once per state instance, at the start of the log.
     */
    init {
        logger.write(
            "signature_db_status",
            JSONObject()
                .put("path", signaturesPath)
                .put("loaded", signatureStats.loaded)
                .put("wifi_ssid_rules", signatureStats.wifiSsidRules)
                .put("ble_name_rules", signatureStats.bleNameRules)
                .put("oui_rules", signatureStats.ouiRules)
                .put("error", signatureStats.error)
        )
    }

    fun currentLogFilePath(): String = logger.file.absolutePath

    /**
     * Creates the entry if needed and logs only when the status changes or an error is given, so
     * repeated identical calls stay quiet. An empty error keeps the previous lastError, and
     * lastSeenTs is left untouched.
     */
    fun setReceiver(port: String, status: String, error: String = "") {
        val now = nowSec()
        synchronized(lock) {
            val info = receivers.getOrPut(port) { ReceiverInfo(port, status, now) }
            val oldStatus = info.status
            info.port = port
            info.status = status
            info.lastChangeTs = now
            if (error.isNotEmpty()) info.lastError = error
            if (oldStatus != status || error.isNotEmpty()) {
                logger.write("receiver_status", JSONObject().put("port", port).put("status", status).put("error", error))
            }
        }
    }

    /**
     * Callers must hold lock, because the deque is not thread-safe; ingest calls this only inside
     * its synchronized block.
     */
    private fun appendEvent(kind: String, payload: JSONObject) {
        val ev = EventRecord(ts = nowSec(), kind = kind, payload = payload)
        if (events.size >= MAX_EVENTS) events.removeFirst()
        events.addLast(ev)
        logger.write("event", JSONObject().put("ts", ev.ts).put("kind", ev.kind).put("payload", payload))
    }

    /**
     * Order matters: the payload is sanitized and logged before the lock, then receiver, node and
     * target are updated, and finally the unknown-signal fields are reset if the message carried
     * identity or position data.
     */
    fun ingest(port: String, payload: JSONObject, @Suppress("UNUSED_PARAMETER") rawLine: String) {
        val safePayload = sanitizeIncomingPayload(payload)
        logger.write("rx_payload", JSONObject().put("port", port).put("payload", safePayload))
        val now = nowSec()

        synchronized(lock) {
            // Any received message marks the port online, replacing an earlier error status set by
            // setReceiver.
            val info = receivers.getOrPut(port) { ReceiverInfo(port, "online", now) }
            info.port = port
            info.status = "online"
            info.lastSeenTs = now

            // A blank node_id is treated as no node, so no node entry or per-target sighting is
            // recorded.
            val nodeId = safePayload.opt("node_id")?.asText()?.takeIf { it.isNotBlank() }
            if (nodeId != null) {
                val node = nodes.getOrPut(nodeId) {
                    NodeInfo(nodeId, EXPECTED_NODES[nodeId] ?: "unknown")
                }
                node.lastSeenTs = now
                node.port = port
                node.lastRssi = safePayload.opt("rssi").asDouble()
                node.lastSnr = safePayload.opt("snr").asDouble()
                val nodeRole = safePayload.opt("node_role").asText().trim()
                if (nodeRole.isNotEmpty()) node.role = normalizeNodeRole(nodeRole)
                // Heartbeat counters update only on heartbeat messages, and missing values become
                // 0; other messages refresh only the activity time and link quality.
                if (safePayload.opt("node_heartbeat").asBoolean()) {
                    node.lastHbTs = now
                    node.uptimeS = safePayload.opt("node_uptime_s").asInt(0)
                    node.flags = safePayload.opt("node_flags").asInt(0)
                    node.seq = safePayload.opt("node_seq").asInt(0)
                }
            }

            val mac = safePayload.opt("mac").asText().lowercase(Locale.ROOT).trim()
            // Messages without a MAC stop here, after the receiver and node have already been
            // refreshed.
            if (mac.isEmpty()) return

            // MACs are lowercased and trimmed first, so "AA:BB" and " aa:bb" update the same
            // target.
            val target = targets.getOrPut(mac) { TargetInfo(mac = mac, lastSeenTs = now) }
            target.lastSeenTs = now
            var changed = false

            val basic = safePayload.opt("basic_id").asText().trim()
            if (basic.isNotEmpty()) {
                target.basicId = basic
                // An event is appended for every message carrying an id, even if it matches the
                // stored value.
                appendEvent("basic_id", JSONObject().put("mac", mac).put("node_id", nodeId).put("basic_id", basic))
                changed = true
            }
            val op = safePayload.opt("operator_id").asText().trim()
            if (op.isNotEmpty()) {
                target.operatorId = op
                appendEvent("operator_id", JSONObject().put("mac", mac).put("node_id", nodeId).put("operator_id", op))
                changed = true
            }

            // Only the latest sighting per node is kept; it is overwritten on each message.
            if (nodeId != null) {
                target.nodes[nodeId] = NodeSeen(
                    port = port,
                    lastSeenTs = now,
                    rssi = safePayload.opt("rssi").asDouble(),
                    snr = safePayload.opt("snr").asDouble()
                )
            }

            val dLat = safePayload.opt("drone_lat").asDouble()
            val dLon = safePayload.opt("drone_long").asDouble()
            // Both coordinates must parse; a message with only one of them leaves drone, trail and
            // events unchanged.
            if (dLat != null && dLon != null) {
                val drone = Position(
                    lat = dLat,
                    lon = dLon,
                    alt = safePayload.opt("drone_altitude").asDouble(),
                    rssi = safePayload.opt("rssi").asDouble(),
                    snr = safePayload.opt("snr").asDouble(),
                    nodeId = nodeId,
                    ts = now
                )
                target.drone = drone
                target.trail.add(Triple(dLat, dLon, now))
                // A while loop rather than a single removal keeps the cap of 120 even if the list
                // ever grew past it.
                while (target.trail.size > MAX_TRAIL_POINTS) target.trail.removeAt(0)
                appendEvent(
                    "drone_pos",
                    JSONObject()
                        .put("mac", mac)
                        .put("lat", dLat)
                        .put("lon", dLon)
                        .put("alt", drone.alt)
                        .put("rssi", drone.rssi)
                        .put("snr", drone.snr)
                        .put("node_id", nodeId)
                )
                changed = true
            }

            val pLat = safePayload.opt("pilot_lat").asDouble()
            val pLon = safePayload.opt("pilot_long").asDouble()
            if (pLat != null && pLon != null) {
                val pilot = Position(
                    lat = pLat,
                    lon = pLon,
                    alt = null,
                    rssi = safePayload.opt("rssi").asDouble(),
                    snr = safePayload.opt("snr").asDouble(),
                    nodeId = nodeId,
                    ts = now
                )
                target.pilot = pilot
                appendEvent(
                    "pilot_pos",
                    JSONObject()
                        .put("mac", mac)
                        .put("lat", pLat)
                        .put("lon", pLon)
                        .put("rssi", pilot.rssi)
                        .put("snr", pilot.snr)
                        .put("node_id", nodeId)
                )
                changed = true
            }

            val unknownFlag = safePayload.opt("unknown_presence").asBoolean()
            val elrs24Flag = safePayload.opt("elrs24_presence").asBoolean()
            if (unknownFlag || elrs24Flag) {
                target.unknownPresence = true
                target.lastUnknownSeenTs = now
                // The score only ever rises until reset. unknown_score falls back to elrs24_score
                // and then 0, for example a stored 4, no unknown_score and elrs24_score 7 gives 7.
                target.unknownScore = max(
                    target.unknownScore,
                    safePayload.opt("unknown_score").asInt(
                        safePayload.opt("elrs24_score").asInt(0)
                    )
                )
                var src = safePayload.opt("unknown_source").asText()
                if (src.isBlank() && elrs24Flag) src = "B"
                if (src.isNotBlank()) target.unknownSource = src
                // A present detector RSSI overwrites the stored one, while a missing or null value
                // keeps the previous reading.
                if (safePayload.has("unknown_detector_rssi") && !safePayload.isNull("unknown_detector_rssi")) {
                    target.unknownDetectorRssi = safePayload.opt("unknown_detector_rssi").asDouble()
                }
                val label = safePayload.opt("unknown_label").asText().trim()
                val vendor = safePayload.opt("unknown_vendor").asText().trim()
                val model = safePayload.opt("unknown_model").asText().trim()
                val matchKind = safePayload.opt("unknown_match_kind").asText().trim()
                val matchValue = safePayload.opt("unknown_match_value").asText().trim()
                if (label.isNotEmpty()) target.unknownLabel = label
                if (vendor.isNotEmpty()) target.unknownVendor = vendor
                if (model.isNotEmpty()) target.unknownModel = model
                if (matchKind.isNotEmpty()) target.unknownMatchKind = matchKind
                if (matchValue.isNotEmpty()) target.unknownMatchValue = matchValue
                target.unknownSignatureConfidence = max(
                    target.unknownSignatureConfidence,
                    safePayload.opt("unknown_signature_confidence").asInt(0)
                )
                // Once set, the LAA flag stays 1 until a reset; a false value never clears it.
                target.unknownMacLaa = if (safePayload.opt("unknown_mac_laa").asBoolean()) 1 else target.unknownMacLaa

                // Throttles unknown_presence events to one per target per 5 s, for example hits at
                // 0, 2 and 6 s after an event produce new events only at 0 and 6.
                if (now - target.lastUnknownEventTs >= 5.0) {
                    appendEvent(
                        "unknown_presence",
                        JSONObject()
                            .put("mac", mac)
                            .put("node_id", nodeId)
                            .put("unknown_score", target.unknownScore)
                            .put("unknown_source", target.unknownSource)
                            .put("unknown_detector_rssi", target.unknownDetectorRssi)
                            .put("unknown_label", target.unknownLabel)
                            .put("unknown_vendor", target.unknownVendor)
                            .put("unknown_model", target.unknownModel)
                            .put("unknown_match_kind", target.unknownMatchKind)
                            .put("unknown_match_value", target.unknownMatchValue)
                            .put("unknown_signature_confidence", target.unknownSignatureConfidence)
                            .put("unknown_mac_laa", target.unknownMacLaa)
                            .put("rssi", safePayload.opt("rssi"))
                            .put("snr", safePayload.opt("snr"))
                    )
                    target.lastUnknownEventTs = now
                }
            }

            // Runs after the unknown block, so a message with both a position and unknown_presence
            // ends with unknownPresence false and a zero score. lastUnknownSeenTs and the event
            // throttle time are not reset.
            if (changed) {
                target.unknownPresence = false
                target.unknownScore = 0
                target.unknownSource = ""
                target.unknownDetectorRssi = null
                target.unknownLabel = ""
                target.unknownVendor = ""
                target.unknownModel = ""
                target.unknownMatchKind = ""
                target.unknownMatchValue = ""
                target.unknownSignatureConfidence = 0
                target.unknownMacLaa = 0
            }
        }
    }

    /**
     * All map reads and expiry happen under lock; the top-level fields are added after releasing
     * it.
     */
    fun snapshot(): JSONObject {
        val now = nowSec()
        val calibrationLeftS = (elrsCalibrationUntilTs - now).coerceAtLeast(0.0)
        val out = JSONObject()
        val activeTargets = JSONArray()
        val receiversArr = JSONArray()
        val nodesArr = JSONArray()
        val eventsArr = JSONArray()

        synchronized(lock) {
            // The filter also expires unknown-signal state on every target, including those that
            // are no longer active, so expiry happens only when a snapshot is taken.
            val activeList = targets.values.filter { t ->
                // unknown source B should be visible for up to 10 seconds after last seen
                val unknownTtl = if (normalizeSourceClass(t.unknownSource) == "B") ELRS_UNKNOWN_HOLD_S else UNKNOWN_HOLD_S
                if (t.unknownPresence && (now - t.lastUnknownSeenTs) > unknownTtl) {
                    t.unknownPresence = false
                    t.unknownScore = 0
                    t.unknownSource = ""
                    t.unknownDetectorRssi = null
                    t.unknownLabel = ""
                    t.unknownVendor = ""
                    t.unknownModel = ""
                    t.unknownMatchKind = ""
                    t.unknownMatchValue = ""
                    t.unknownSignatureConfidence = 0
                    t.unknownMacLaa = 0
                }
                // Sorting by age ascending puts the most recently seen target first.
                t.lastSeenTs >= now - ACTIVE_WINDOW_S
            }.sortedBy { now - it.lastSeenTs }
            for (t in activeList) {
                val seenNodes = JSONArray()
                // Node sightings older than 120 s are hidden. Ages are truncated to 0.1 s by
                // scaling, truncating to Int and dividing, for example 3.47 s becomes 3.4.
                t.nodes.filterValues { ns -> ns.lastSeenTs >= now - ACTIVE_WINDOW_S }.forEach { (nodeId, ns) ->
                    seenNodes.put(JSONObject().put("node_id", nodeId).put("port", ns.port).put("rssi", ns.rssi).put("snr", ns.snr).put("age_s", ((now - ns.lastSeenTs) * 10).toInt() / 10.0))
                }
                val trail = JSONArray()
                t.trail.forEach { trail.put(jsonArrayOf(it.first, it.second, it.third)) }
                val o = JSONObject()
                    .put("mac", t.mac)
                    .put("basic_id", t.basicId)
                    .put("operator_id", t.operatorId)
                    .put("unknown_presence", t.unknownPresence)
                    .put("unknown_score", t.unknownScore)
                    .put("unknown_source", t.unknownSource)
                    .put("unknown_detector_rssi", t.unknownDetectorRssi)
                    .put("unknown_label", t.unknownLabel)
                    .put("unknown_vendor", t.unknownVendor)
                    .put("unknown_model", t.unknownModel)
                    .put("unknown_match_kind", t.unknownMatchKind)
                    .put("unknown_match_value", t.unknownMatchValue)
                    .put("unknown_signature_confidence", t.unknownSignatureConfidence)
                    .put("unknown_mac_laa", t.unknownMacLaa)
                    .put("drone", t.drone?.toJson())
                    .put("pilot", t.pilot?.toJson())
                    .put("trail", trail)
                    .put("nodes", seenNodes)
                    .put("age_s", ((now - t.lastSeenTs) * 10).toInt() / 10.0)
                activeTargets.put(o)
            }

            // last_seen_s is null for ports that were only set through setReceiver and never
            // ingested, so org.json leaves that key out.
            receivers.values.forEach { r ->
                receiversArr.put(
                    JSONObject()
                        .put("port", r.port)
                        .put("status", r.status)
                        .put("last_seen_s", r.lastSeenTs?.let { ((now - it) * 10).toInt() / 10.0 })
                        .put("last_error", r.lastError)
                )
            }

            // The placeholders for nodes 1 to 8 are overwritten by real entries with the same id,
            // so each id appears once. Sorting is by string, so "10" would come before "2".
            val mergedNodes = linkedMapOf<String, NodeInfo>()
            EXPECTED_NODES.forEach { (id, role) -> mergedNodes[id] = NodeInfo(nodeId = id, role = role) }
            nodes.forEach { (id, info) -> mergedNodes[id] = info }
            for (n in mergedNodes.values.sortedBy { it.nodeId }) {
                // A timestamp of 0 or less means never seen, which gives a null age and counts
                // toward offline.
                val ageSeen = if (n.lastSeenTs > 0) ((now - n.lastSeenTs) * 10).toInt() / 10.0 else null
                val ageHb = if (n.lastHbTs > 0) ((now - n.lastHbTs) * 10).toInt() / 10.0 else null
                // Heartbeat is checked first. For example, a last heartbeat 150 s ago and a last
                // message 100 s ago still give online, because 150 is within 210.
                val status = when {
                    ageHb != null && ageHb <= NODE_HEARTBEAT_TIMEOUT_S -> "online"
                    ageSeen != null && ageSeen <= NODE_ACTIVITY_TIMEOUT_S -> "online"
                    else -> "offline"
                }
                nodesArr.put(
                    JSONObject()
                        .put("node_id", n.nodeId)
                        .put("role", n.role)
                        .put("status", status)
                        .put("age_hb_s", ageHb)
                        .put("age_seen_s", ageSeen)
                        .put("port", n.port)
                        .put("link_rssi", n.lastRssi)
                        .put("link_snr", n.lastSnr)
                        .put("uptime_s", n.uptimeS)
                )
            }

            // Only the newest 80 of up to 600 events are sent, oldest first.
            events.takeLast(80).forEach { e ->
                eventsArr.put(JSONObject().put("ts", e.ts).put("kind", e.kind).put("payload", e.payload))
            }
        }

        out.put("system", "FLY PATROL")
        out.put("server_ts", now)
        out.put("session_start_ts", sessionStartTs)
        out.put("elrs_calibrating", calibrationLeftS > 0.0)
        // Remaining calibration time is rounded up, so 0.2 s left reports 1 and calibrating stays
        // true until it reaches 0.
        out.put("elrs_calibration_left_s", if (calibrationLeftS > 0.0) ceil(calibrationLeftS).toInt() else 0)
        out.put("signature_db_loaded", signatureStats.loaded)
        out.put(
            "signature_db_rules",
            JSONObject()
                .put("wifi_ssid", signatureStats.wifiSsidRules)
                .put("ble_name", signatureStats.bleNameRules)
                .put("oui", signatureStats.ouiRules)
        )
        // Reads the current logger outside the lock, so a concurrent rotation may show either the
        // old or the new path.
        out.put("log_file", currentLogFilePath())
        out.put("active_targets", activeTargets)
        out.put("receivers", receiversArr)
        out.put("nodes", nodesArr)
        out.put("events", eventsArr)
        return out
    }

    /**
     * Lists only files named fly_patrol_*.jsonl, newest modification time first, at most limit
     * entries; mtime is converted from milliseconds to seconds. A null listFiles result gives an
     * empty list.
     */
    fun historyIndex(limit: Int = 50): JSONObject {
        if (!logsDir.exists()) logsDir.mkdirs()
        val arr = JSONArray()
        val files = logsDir
            .listFiles { f -> f.isFile && f.name.startsWith("fly_patrol_") && f.name.endsWith(".jsonl") }
            ?.sortedByDescending { it.lastModified() }
            ?.take(limit)
            .orEmpty()
        for (f in files) {
            arr.put(
                JSONObject()
                    .put("name", f.name)
                    .put("size", f.length())
                    .put("mtime_ts", f.lastModified() / 1000.0)
            )
        }
        return JSONObject()
            .put("save_dir", logsDir.absolutePath)
            .put("current_log", currentLogFilePath())
            .put("files", arr)
    }

    fun historyDetails(filenameRaw: String): JSONObject {
        // Only the last path segment is kept, so a name such as "../x.jsonl" is looked up as
        // x.jsonl inside logsDir.
        val safeName = File(decodePathPart(filenameRaw)).name
        if (!safeName.endsWith(".jsonl")) {
            return JSONObject().put("error", "invalid_filename")
        }
        val file = File(logsDir, safeName)
        if (!file.exists() || !file.isFile) {
            return JSONObject().put("error", "not_found")
        }

        // One untyped map per MAC, created by ensureTarget; the later casts rely on the value
        // types it sets up.
        val targetsMap = mutableMapOf<String, MutableMap<String, Any?>>()
        var recordCount = 0
        var firstTs: Double? = null
        var lastTs: Double? = null

        // Blank and unparseable lines are skipped and not counted. recordCount includes parsed
        // records even if they carry no data object or no MAC.
        file.forEachLine { line0 ->
            val line = line0.trim()
            if (line.isEmpty()) return@forEachLine
            val obj = try {
                JSONObject(line)
            } catch (_: Exception) {
                return@forEachLine
            }
            recordCount++
            val ts = obj.opt("ts").asDouble()
            if (ts != null) {
                // Timestamps are tracked as min and max, not first and last line, so out-of-order
                // records still give the correct span.
                firstTs = firstTs?.let { min(it, ts) } ?: ts
                lastTs = lastTs?.let { max(it, ts) } ?: ts
            }
            val kind = obj.optStringSafe("kind")
            val data = obj.opt("data") as? JSONObject ?: return@forEachLine
            if (kind == "rx_payload") {
                val payload = data.opt("payload") as? JSONObject ?: return@forEachLine
                // MACs are only trimmed here, not lowercased as in ingest, so keys keep the case
                // found in the file.
                val mac = payload.opt("mac").asText().trim()
                if (mac.isEmpty()) return@forEachLine
                val m = ensureTarget(targetsMap, mac)
                payload.opt("basic_id").asText().trim().takeIf { it.isNotEmpty() }?.let { m["basic_id"] = it }
                payload.opt("operator_id").asText().trim().takeIf { it.isNotEmpty() }?.let { m["operator_id"] = it }
                val nodeId = payload.opt("node_id").asText().takeIf { it.isNotBlank() }
                val rssi = payload.opt("rssi").asDouble()
                val snr = payload.opt("snr").asDouble()
                updateCommon(m, ts, nodeId, rssi, snr)
                // Counts one hit per raw payload. The score falls back to elrs24_score the same
                // way ingest does, and sources are stored normalized to A, B or C.
                if (payload.opt("unknown_presence").asBoolean() || payload.opt("elrs24_presence").asBoolean()) {
                    m["unknown_hits"] = (m["unknown_hits"] as Int) + 1
                    val sc = payload.opt("unknown_score").asInt(payload.opt("elrs24_score").asInt(0))
                    m["max_unknown_score"] = max(m["max_unknown_score"] as Int, sc)
                    var src = payload.opt("unknown_source").asText()
                    if (src.isBlank() && payload.opt("elrs24_presence").asBoolean()) src = "B"
                    if (src.isNotBlank()) {
                        @Suppress("UNCHECKED_CAST")
                        (m["unknown_sources"] as MutableSet<String>).add(normalizeSourceClass(src))
                    }
                }
                val dLat = payload.opt("drone_lat").asDouble()
                val dLon = payload.opt("drone_long").asDouble()
                if (dLat != null && dLon != null) {
                    val alt = payload.opt("drone_altitude").asDouble()
                    m["last_alt_m"] = alt
                    @Suppress("UNCHECKED_CAST")
                    (m["drone_track"] as MutableList<JSONObject>).add(
                        JSONObject()
                            .put("lat", dLat)
                            .put("lon", dLon)
                            .put("alt", alt)
                            .put("rssi", rssi)
                            .put("snr", snr)
                            .put("node_id", nodeId)
                            .put("ts", ts)
                    )
                }
                val pLat = payload.opt("pilot_lat").asDouble()
                val pLon = payload.opt("pilot_long").asDouble()
                if (pLat != null && pLon != null) {
                    @Suppress("UNCHECKED_CAST")
                    (m["pilot_track"] as MutableList<JSONObject>).add(
                        JSONObject()
                            .put("lat", pLat)
                            .put("lon", pLon)
                            .put("rssi", rssi)
                            .put("snr", snr)
                            .put("node_id", nodeId)
                            .put("ts", ts)
                    )
                }
                return@forEachLine
            }

            // Event records feed the same per-MAC map. An event without rssi or snr, such as
            // basic_id, leaves the last values unchanged, because updateCommon ignores nulls.
            if (kind == "event") {
                val evKind = data.optStringSafe("kind")
                val payload = data.opt("payload") as? JSONObject ?: return@forEachLine
                val mac = payload.opt("mac").asText().trim()
                if (mac.isEmpty()) return@forEachLine
                val m = ensureTarget(targetsMap, mac)
                val nodeId = payload.opt("node_id").asText().takeIf { it.isNotBlank() }
                val rssi = payload.opt("rssi").asDouble()
                val snr = payload.opt("snr").asDouble()
                updateCommon(m, ts, nodeId, rssi, snr)
                when (evKind) {
                    "basic_id" -> payload.opt("basic_id").asText().trim().takeIf { it.isNotEmpty() }?.let { m["basic_id"] = it }
                    "operator_id" -> payload.opt("operator_id").asText().trim().takeIf { it.isNotEmpty() }?.let { m["operator_id"] = it }
                    "unknown_presence" -> {
                        m["unknown_hits"] = (m["unknown_hits"] as Int) + 1
                        // Unlike the rx_payload branch, the score here comes only from
                        // unknown_score and defaults to 0.
                        val sc = payload.opt("unknown_score").asInt(0)
                        m["max_unknown_score"] = max(m["max_unknown_score"] as Int, sc)
                        payload.opt("unknown_source").asText().trim().takeIf { it.isNotEmpty() }?.let { src ->
                            @Suppress("UNCHECKED_CAST")
                            (m["unknown_sources"] as MutableSet<String>).add(normalizeSourceClass(src))
                        }
                    }
                    "drone_pos" -> {
                        val lat = payload.opt("lat").asDouble()
                        val lon = payload.opt("lon").asDouble()
                        if (lat != null && lon != null) {
                            val alt = payload.opt("alt").asDouble()
                            m["last_alt_m"] = alt
                            @Suppress("UNCHECKED_CAST")
                            (m["drone_track"] as MutableList<JSONObject>).add(
                                JSONObject().put("lat", lat).put("lon", lon).put("alt", alt).put("rssi", rssi).put("snr", snr).put("node_id", nodeId).put("ts", ts)
                            )
                        }
                    }
                    "pilot_pos" -> {
                        val lat = payload.opt("lat").asDouble()
                        val lon = payload.opt("lon").asDouble()
                        if (lat != null && lon != null) {
                            @Suppress("UNCHECKED_CAST")
                            (m["pilot_track"] as MutableList<JSONObject>).add(
                                JSONObject().put("lat", lat).put("lon", lon).put("rssi", rssi).put("snr", snr).put("node_id", nodeId).put("ts", ts)
                            )
                        }
                    }
                }
            }
        }

        val outTargets = JSONArray()
        var minLat: Double? = null
        var minLon: Double? = null
        var maxLat: Double? = null
        var maxLon: Double? = null
        // Targets are ordered by last_seen_ts, newest first, and ones without any timestamp sort
        // last as 0.0.
        for (m in targetsMap.values.sortedByDescending { it["last_seen_ts"] as? Double ?: 0.0 }) {
            // Only the newest 3000 drone and 1000 pilot points are kept, and the bounds below
            // cover only these kept points.
            val droneTrack = (m["drone_track"] as MutableList<JSONObject>).takeLast(3000)
            val pilotTrack = (m["pilot_track"] as MutableList<JSONObject>).takeLast(1000)
            for (p in droneTrack + pilotTrack) {
                val lat = p.opt("lat").asDouble()
                val lon = p.opt("lon").asDouble()
                if (lat != null && lon != null) {
                    minLat = minLat?.let { min(it, lat) } ?: lat
                    maxLat = maxLat?.let { max(it, lat) } ?: lat
                    minLon = minLon?.let { min(it, lon) } ?: lon
                    maxLon = maxLon?.let { max(it, lon) } ?: lon
                }
            }
            val nodesArr = JSONArray()
            for (nodeId in (m["nodes"] as MutableSet<String>).toList().sorted()) {
                nodesArr.put(nodeId)
            }
            val sourcesArr = JSONArray()
            for (src in (m["unknown_sources"] as MutableSet<String>).toList().sorted()) {
                sourcesArr.put(src)
            }
            val droneArr = JSONArray()
            droneTrack.forEach { droneArr.put(it) }
            val pilotArr = JSONArray()
            pilotTrack.forEach { pilotArr.put(it) }
            outTargets.put(
                JSONObject()
                    .put("mac", m["mac"])
                    .put("basic_id", m["basic_id"])
                    .put("operator_id", m["operator_id"])
                    .put("nodes", nodesArr)
                    .put("first_seen_ts", m["first_seen_ts"])
                    .put("last_seen_ts", m["last_seen_ts"])
                    .put("last_rssi", m["last_rssi"])
                    .put("last_snr", m["last_snr"])
                    .put("last_alt_m", m["last_alt_m"])
                    .put("unknown_hits", m["unknown_hits"])
                    .put("max_unknown_score", m["max_unknown_score"])
                    .put("unknown_sources", sourcesArr)
                    .put("drone_track", droneArr)
                    .put("pilot_track", pilotArr)
                    .put("drone_point_count", droneTrack.size)
                    .put("pilot_point_count", pilotTrack.size)
            )
        }

        val out = JSONObject()
            .put("file", safeName)
            .put("path", file.absolutePath)
            .put("record_count", recordCount)
            .put("first_ts", firstTs)
            .put("last_ts", lastTs)
            .put("target_count", outTargets.length())
            .put("targets", outTargets)
        // Bounds are emitted only if at least one point had both coordinates; otherwise the key
        // holds an explicit JSON null.
        if (minLat != null && minLon != null && maxLat != null && maxLon != null) {
            out.put("bounds", JSONObject().put("min_lat", minLat).put("min_lon", minLon).put("max_lat", maxLat).put("max_lon", maxLon))
        } else {
            out.put("bounds", JSONObject.NULL)
        }
        return out
    }

    /**
     * Applies the same name checks as historyDetails. If the file is the active log, a new logger
     * is created and the rotation is logged to it before the old one is closed, so logging never
     * lacks an open file. A rotation failure returns early without deleting.
     */
    fun deleteHistory(filenameRaw: String): JSONObject {
        val safeName = File(decodePathPart(filenameRaw)).name
        if (!safeName.endsWith(".jsonl")) {
            return JSONObject().put("error", "invalid_filename")
        }
        val file = File(logsDir, safeName)
        if (!file.exists() || !file.isFile) {
            return JSONObject().put("error", "not_found")
        }

        synchronized(lock) {
            if (file.absolutePath == logger.file.absolutePath) {
                try {
                    val old = logger
                    logger = AppLogger(logsDir)
                    logger.write(
                        "log_rotated",
                        JSONObject()
                            .put("reason", "history_delete_active_log")
                            .put("previous_log", old.file.name)
                            .put("new_log", logger.file.name)
                    )
                    old.close()
                } catch (e: Exception) {
                    return JSONObject().put("error", "rotate_failed").put("message", e.message ?: "rotate_failed")
                }
            }
        }

        // The delete runs outside the lock, after any rotation. File.delete reporting false is
        // returned as a distinct error message.
        return try {
            if (!file.delete()) {
                JSONObject().put("error", "delete_failed").put("message", "delete_returned_false")
            } else {
                JSONObject().put("ok", true).put("file", safeName)
            }
        } catch (e: Exception) {
            JSONObject().put("error", "delete_failed").put("message", e.message ?: "delete_failed")
        }
    }

    /**
     * Closes only the current logger; a logger already replaced by deleteHistory was closed there.
     */
    fun close() {
        logger.close()
    }

    /**
     * Wall-clock seconds with a millisecond fraction; every stored timestamp and age uses this
     * scale.
     */
    private fun nowSec(): Double = System.currentTimeMillis() / 1000.0

    companion object {
        /**
         * Creates the map once per MAC. Counters start as Int 0 and the collections start empty,
         * because historyDetails casts these entries directly.
         */
        private fun ensureTarget(map: MutableMap<String, MutableMap<String, Any?>>, mac: String): MutableMap<String, Any?> {
            return map.getOrPut(mac) {
                mutableMapOf(
                    "mac" to mac,
                    "basic_id" to "",
                    "operator_id" to "",
                    "nodes" to linkedSetOf<String>(),
                    "drone_track" to mutableListOf<JSONObject>(),
                    "pilot_track" to mutableListOf<JSONObject>(),
                    "first_seen_ts" to null,
                    "last_seen_ts" to null,
                    "last_rssi" to null,
                    "last_snr" to null,
                    "last_alt_m" to null,
                    "unknown_hits" to 0,
                    "max_unknown_score" to 0,
                    "unknown_sources" to linkedSetOf<String>()
                )
            }
        }

        private fun updateCommon(
            m: MutableMap<String, Any?>,
            ts: Double?,
            nodeId: String?,
            rssi: Double?,
            snr: Double?
        ) {
            // Seen times only widen the range. rssi and snr overwrite the previous values only
            // when present, and blank node ids are ignored.
            val firstSeen = m["first_seen_ts"] as Double?
            val lastSeen = m["last_seen_ts"] as Double?
            if (ts != null && (firstSeen == null || ts < firstSeen)) m["first_seen_ts"] = ts
            if (ts != null && (lastSeen == null || ts > lastSeen)) m["last_seen_ts"] = ts
            if (!nodeId.isNullOrBlank()) {
                @Suppress("UNCHECKED_CAST")
                (m["nodes"] as MutableSet<String>).add(nodeId)
            }
            if (rssi != null) m["last_rssi"] = rssi
            if (snr != null) m["last_snr"] = snr
        }
    }
}
