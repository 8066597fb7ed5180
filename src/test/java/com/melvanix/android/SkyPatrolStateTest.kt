/*
 * Feeds lines to SerialLineParser over a fresh SkyPatrolState and checks the resulting snapshot.
 * It covers merged targets with their positions, ids, trail and events, which line shapes are
 * accepted, the node list, the lapse of unknown presence, and the signature database counts. The
 * last test writes a log file by hand and checks what historyDetails rebuilds from it. Each test
 * gets its own temporary directory, so the state starts empty.
 */
package com.melvanix.android

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SkyPatrolStateTest {
    private val dir = Files.createTempDirectory("logs").toFile()
    private val stats = loadSignatureStats(RuntimeEnvironment.getApplication().assets)
    private val state = SkyPatrolState(dir, AppLogger(dir), "assets/web/signatures/drone_wifi_ble_signatures.json", stats)
    private val parser = SerialLineParser(state)

    @Test
    fun ingestKeepsPositionsIdsTrailAndNewestEvents() {
        parser.process("usb:1", """{"mac":"AA:BB","node_id":"1","basic_id":"B1","operator_id":"OP1"}""")
        // The first line uses AA:BB and carries the ids, while the next 125 use aa:bb and carry
        // positions only. All are expected to merge into one target under the lower-case MAC,
        // keeping B1 and OP1.
        for (i in 1..125) parser.process("usb:1", """{"mac":"aa:bb","node_id":"2","drone_lat":$i,"drone_long":1,"drone_altitude":50,"pilot_lat":2,"pilot_long":3}""")
        val snap = state.snapshot()
        val target = snap.getJSONArray("active_targets").getJSONObject(0)
        assertEquals("aa:bb", target.getString("mac"))
        assertEquals("B1", target.getString("basic_id"))
        assertEquals("OP1", target.getString("operator_id"))
        assertEquals(125.0, target.getJSONObject("drone").getDouble("lat"), 0.0)
        assertEquals(50.0, target.getJSONObject("drone").getDouble("alt"), 0.0)
        assertEquals(3.0, target.getJSONObject("pilot").getDouble("lon"), 0.0)
        val trail = target.getJSONArray("trail")
        assertEquals(120, trail.length())
        // The trail keeps the newest 120 points: of latitudes 1 to 125, the first kept is 125 -
        // 120 + 1 = 6.
        assertEquals(6.0, trail.getJSONArray(0).getDouble(0), 0.0)
        val events = snap.getJSONArray("events")
        assertEquals(80, events.length())
        assertEquals("pilot_pos", events.getJSONObject(79).getString("kind"))
        // The event list keeps the newest 80. The last is the pilot_pos from the 125th position
        // line, and the entry before it carries that line's drone latitude, 125.
        assertEquals(125.0, events.getJSONObject(78).getJSONObject("payload").getDouble("lat"), 0.0)
    }

    @Test
    fun parserTakesOnlyWholePayloadLines() {
        parser.process("usb:1", "[RX] alive ready=1 {\"mac\":\"01\"}")
        parser.process("usb:1", "{\"heartbeat\":true}")
        parser.process("usb:1", "{\"mac\":\"02\",\"basic_id\":\"cut")
        parser.process("usb:1", "{not json}")
        parser.process("usb:1", "[RX] {\"mac\":\"03\"}")
        parser.process("usb:1", "{\"heartbeat\":true,\"node_id\":\"4\",\"node_role\":\"elrs24\",\"node_heartbeat\":true}")
        val targets = state.snapshot().getJSONArray("active_targets")
        assertEquals(1, targets.length())
        // Only the line with the bare [RX] prefix becomes a target. Other text before the JSON, a
        // heartbeat without mac, a cut-off object and invalid JSON are all expected to add none.
        assertEquals("03", targets.getJSONObject(0).getString("mac"))
        val node4 = state.snapshot().getJSONArray("nodes").getJSONObject(3)
        // Nodes are listed by id from index 0, so index 3 is node 4, whose node_role elrs24 is
        // expected to show as role B.
        assertEquals(listOf("4", "B", "online"), listOf(node4.getString("node_id"), node4.getString("role"), node4.getString("status")))
    }

    @Test
    fun nodesOneToEightAreListedOnlineOrOffline() {
        parser.process("usb:1", """{"node_id":"1","node_heartbeat":true,"node_uptime_s":42}""")
        parser.process("usb:1", """{"node_id":"9","mac":"x1"}""")
        val nodes = state.snapshot().getJSONArray("nodes")
        // Nodes 1 to 8 are listed even when unheard, so node 9 makes nine; a node met only through
        // a target line is online with role unknown.
        assertEquals(9, nodes.length())
        val byId = (0 until 9).associate { nodes.getJSONObject(it).getString("node_id") to nodes.getJSONObject(it) }
        assertEquals("online", byId.getValue("1").getString("status"))
        assertEquals(42, byId.getValue("1").getInt("uptime_s"))
        assertEquals("offline", byId.getValue("5").getString("status"))
        assertEquals("unknown", byId.getValue("9").getString("role"))
        assertEquals("online", byId.getValue("9").getString("status"))
    }

    @Test
    fun unknownPresenceClearsOnPositionAndAfterItsHold() {
        parser.process("ble:1", """{"mac":"cc","unknown_presence":true,"unknown_score":30,"unknown_source":"radio","unknown_mac_laa":1}""")
        parser.process("ble:1", """{"mac":"dd","elrs24_presence":true,"elrs24_score":55}""")
        parser.process("ble:1", """{"mac":"ee","unknown_presence":true,"unknown_source":"det_a"}""")
        parser.process("ble:1", """{"mac":"ee","drone_lat":1,"drone_long":2}""")
        var byMac = targets()
        // unknown_source radio is expected to be reported as C, and elrs24_presence as B with its
        // elrs24_score. ee's position line clears the presence its previous line set.
        assertEquals(listOf(true, "C", 30, 1), byMac.getValue("cc").let { listOf(it.getBoolean("unknown_presence"), it.getString("unknown_source"), it.getInt("unknown_score"), it.getInt("unknown_mac_laa")) })
        assertEquals(listOf(true, "B", 55), byMac.getValue("dd").let { listOf(it.getBoolean("unknown_presence"), it.getString("unknown_source"), it.getInt("unknown_score")) })
        assertFalse(byMac.getValue("ee").getBoolean("unknown_presence"))

        // Source C holds 8 s, source B 10 s.
        Thread.sleep(8_600)
        byMac = targets()
        assertFalse(byMac.getValue("cc").getBoolean("unknown_presence"))
        assertEquals("", byMac.getValue("cc").getString("unknown_source"))
        assertTrue(byMac.getValue("dd").getBoolean("unknown_presence"))
    }

    @Test
    fun signatureDatabaseCountsShowInStateAndSessionLog() {
        val snap = state.snapshot()
        assertTrue(snap.getBoolean("signature_db_loaded"))
        assertEquals("""{"wifi_ssid":3,"ble_name":2,"oui":3}""", snap.getJSONObject("signature_db_rules").toString())
        val line = JSONObject(File(snap.getString("log_file")).readLines().first())
        assertEquals("signature_db_status", line.getString("kind"))
        val data = line.getJSONObject("data")
        assertEquals(listOf(true, 3, 2, 3, ""), listOf(data.getBoolean("loaded"), data.getInt("wifi_ssid_rules"), data.getInt("ble_name_rules"), data.getInt("oui_rules"), data.getString("error")))
    }

    @Test
    fun historyDetailsReplaysTheLog() {
        File(dir, "fly_patrol_20260101_000000.jsonl").writeText(
            listOf(
                """{"ts":20,"kind":"rx_payload","data":{"payload":{"mac":"m1","node_id":"2","rssi":-60,"drone_lat":1.5,"drone_long":2.5,"drone_altitude":40}}}""",
                "garbage",
                "",
                """{"ts":10,"kind":"event","data":{"kind":"pilot_pos","payload":{"mac":"m1","node_id":"1","lat":0.5,"lon":3.5}}}""",
                """{"ts":15,"kind":"event","data":{"kind":"unknown_presence","payload":{"mac":"m2","unknown_score":12,"unknown_source":"elrs"}}}""",
                """{"ts":30,"kind":"receiver_status"}""",
            ).joinToString("\n"),
        )
        val details = state.historyDetails("fly_patrol_20260101_000000.jsonl")
        // Of six lines, the garbage and empty ones are skipped, so four records count, including
        // receiver_status, which has no data.
        assertEquals(4, details.getInt("record_count"))
        // first_ts and last_ts are the smallest and largest ts, 10 and 30, not those of the first
        // and last lines, since the file starts at 20.
        assertEquals(listOf(10.0, 30.0), listOf(details.getDouble("first_ts"), details.getDouble("last_ts")))
        // Bounds cover drone and pilot points together: latitudes 1.5 and 0.5, longitudes 2.5 and
        // 3.5.
        assertEquals("""{"min_lat":0.5,"min_lon":2.5,"max_lat":1.5,"max_lon":3.5}""", details.getJSONObject("bounds").toString())
        val targets = details.getJSONArray("targets")
        val m1 = targets.getJSONObject(0)
        assertEquals(listOf("m1", 1, 1, 40.0, 10.0, 20.0), listOf(m1.getString("mac"), m1.getInt("drone_point_count"), m1.getInt("pilot_point_count"), m1.getDouble("last_alt_m"), m1.getDouble("first_seen_ts"), m1.getDouble("last_seen_ts")))
        // m1's nodes are gathered from both its records, 2 from the payload and 1 from the pilot
        // event.
        assertEquals("""["1","2"]""", m1.getJSONArray("nodes").toString())
        val m2 = targets.getJSONObject(1)
        // The elrs source of m2's unknown_presence event is reported as B.
        assertEquals(listOf(1, 12, """["B"]"""), listOf(m2.getInt("unknown_hits"), m2.getInt("max_unknown_score"), m2.getJSONArray("unknown_sources").toString()))
    }

    private fun targets(): Map<String, JSONObject> {
        val arr: JSONArray = state.snapshot().getJSONArray("active_targets")
        return (0 until arr.length()).associate { arr.getJSONObject(it).getString("mac") to arr.getJSONObject(it) }
    }
}
