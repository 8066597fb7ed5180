/*
 * Runs UsbRxReceiver and BleNusReceiver against UsbBoard, BlePeripheral and HostUsbManager, and
 * reads the outcome from a fresh SkyPatrolState snapshot: targets and nodes built from the
 * received lines, and a [port, status] pair per receiver. The tests wait in real time with
 * waitFor, and push the BLE peripheral on with tick() at each poll. They cover ingestion,
 * disconnect and reconnect, a USB restart during the permission wait, BLE rescanning when the
 * adapter returns, and the error shown without Bluetooth permission.
 */
package com.melvanix.android

import android.Manifest
import android.bluetooth.BluetoothManager
import android.hardware.usb.UsbManager
import android.os.Looper
import com.melvanix.android.host.BlePeripheral
import com.melvanix.android.host.HostUsbManager
import com.melvanix.android.host.UsbBoard
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The USB and BLE receivers on Robolectric's device stand-ins, played by the host's boards. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostUsbManager::class])
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("logs").toFile()
    private val state = SkyPatrolState(dir, AppLogger(dir), "signatures", loadSignatureStats(app.assets))
    private val parser = SerialLineParser(state)

    @Test
    fun usbBoardLinesBecomeTargetsAndNodes() {
        UsbBoard(app, File("receiver_sample.txt")).attach()
        val usb = UsbRxReceiver(app, state, parser)
        usb.start()
        try {
            // The sample file yields three targets, and while running the only receiver is the USB
            // port named by vendor id, product id and index, online.
            waitFor("USB targets") { targets().length() == 3 }
            assertEquals("[[\"usb:vid=303a:pid=1001:id=0\",\"online\"]]", receivers())
        } finally {
            usb.stop()
        }
        // After stop() the receiver stays listed, now as disconnected.
        waitFor("USB disconnected") { receivers() == "[[\"usb:vid=303a:pid=1001:id=0\",\"disconnected\"]]" }
        val drone = (0 until 3).map { targets().getJSONObject(it) }.single { it.getString("mac") == "60:60:1f:aa:bb:01" }
        assertEquals("1581F5FJD229X00A1234", drone.getString("basic_id"))
        assertEquals(52.2305, drone.getJSONObject("drone").getDouble("lat"), 0.0)
        assertEquals(52.228, drone.getJSONObject("pilot").getDouble("lat"), 0.0)
        val nodes = state.snapshot().getJSONArray("nodes")
        // The first four nodes are expected online from the sample's lines and the fifth offline.
        assertEquals(listOf("online", "online", "online", "online", "offline"), (0..4).map { nodes.getJSONObject(it).getString("status") })
    }

    @Test
    fun bleNotificationsBecomeLinesAndReconnect() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val lines = File(dir, "ble.txt").apply {
            // 140 characters: the line arrives in seven notifications.
            writeText("{\"mac\":\"11:22:33:44:55:66\",\"node_id\":\"5\",\"basic_id\":\"SPLIT-ACROSS-PACKETS\",\"drone_lat\":50.06,\"drone_long\":19.94,\"rssi\":-70}\n")
        }
        val peripheral = BlePeripheral(app, lines).apply { power() }
        // The port ble:SkyPatrol-TX1 expected below shows that the pattern SkyPatrol-TX* in this
        // comma-separated list matches the peripheral.
        val ble = BleNusReceiver(app, state, parser, "SkyPatrol-TX*,DroneID")
        ble.start()
        // tick() runs on every poll so the peripheral keeps sending; one target exists only once
        // the pieces are joined into the whole line.
        waitFor("BLE target") { peripheral.tick(); targets().length() == 1 }
        assertEquals("SPLIT-ACROSS-PACKETS", targets().getJSONObject(0).getString("basic_id"))
        assertEquals(true, receivers().contains("[\"ble:SkyPatrol-TX1\",\"online\"]"))

        peripheral.disconnect()
        assertEquals(true, receivers().contains("[\"ble:SkyPatrol-TX1\",\"disconnected\"]"))
        // The disconnect shows at once, while the reconnect is expected to happen by itself as the
        // peripheral keeps ticking.
        waitFor("BLE reconnect") { peripheral.tick(); receivers().contains("[\"ble:SkyPatrol-TX1\",\"online\"]") }
        ble.stop()
    }

    @Test
    fun usbRestartDuringPermissionWaitLeavesOneWorker() {
        // Only live threads named usb-rx-worker count, and those alive before the test are
        // subtracted so leftovers from other tests are not counted.
        fun workers() = Thread.getAllStackTraces().keys.filter { it.name == "usb-rx-worker" && it.isAlive }.toSet()
        val before = workers()
        UsbBoard(app, File("receiver_sample.txt")).plugIn()
        val usbManager = app.getSystemService(UsbManager::class.java)
        fun revoke() = shadowOf(usbManager).revokePermission(usbManager.deviceList.values.single(), app.packageName)
        val usb = UsbRxReceiver(app, state, parser)
        usb.start()
        // The permission answer is a broadcast on the main looper, which is not run here, so the
        // worker waits for it; without permission, a worker woken from that wait sleeps 1.2 s.
        Thread.sleep(500)
        revoke()
        usb.stop()
        usb.start()
        // The restart happens while the first worker still waits for the permission answer; 2.5 s
        // outlasts the 1.2 s sleep, after which exactly one worker beyond those already running is
        // expected.
        Thread.sleep(2_500)
        try {
            assertEquals(1, (workers() - before).size)
        } finally {
            revoke()
            usb.stop()
        }
    }

    @Test
    fun bleScansAgainWhenBluetoothComesBack() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        val ble = BleNusReceiver(app, state, parser, "SkyPatrol-TX*,DroneID")
        ble.start()
        assertEquals("[[\"ble:auto\",\"connecting\"]]", receivers())
        shadowOf(adapter).setEnabled(false)
        // idleFor moves the main looper's clock on, so delayed work within the next 20 s, and
        // below 5 s, runs without real waiting; the adapter being off is expected to show as
        // error, and its return to bring connecting back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals("[[\"ble:auto\",\"error\"]]", receivers())
        shadowOf(adapter).setEnabled(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("[[\"ble:auto\",\"connecting\"]]", receivers())
        ble.stop()
    }

    @Test
    fun bleWithoutPermissionReportsIt() {
        BleNusReceiver(app, state, parser, "SkyPatrol-TX*,DroneID").start()
        // No Bluetooth permission is granted in this test, so start() is expected to leave the
        // receiver in error with last_error ble_permission_missing.
        assertEquals("[[\"ble:auto\",\"error\"]]", receivers())
        assertEquals("ble_permission_missing", state.snapshot().getJSONArray("receivers").getJSONObject(0).getString("last_error"))
    }

    private fun targets(): JSONArray = state.snapshot().getJSONArray("active_targets")

    private fun receivers(): String {
        val arr = state.snapshot().getJSONArray("receivers")
        // Reduces each receiver to a [port, status] array, so a whole list compares as one string.
        return JSONArray((0 until arr.length()).map { JSONArray(listOf(arr.getJSONObject(it).getString("port"), arr.getJSONObject(it).getString("status"))) }).toString()
    }

}
