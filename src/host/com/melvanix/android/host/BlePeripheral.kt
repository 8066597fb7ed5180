/*
 * Plays a bonded BLE device for the app under Robolectric. power() registers it with the shadow
 * adapter, and the host calls tick() on the main thread to answer scans and new GATT connections.
 * tick() and disconnect() share connected and sender. A connection is answered once, and a daemon
 * thread then streams the file. disconnect() stops that thread before the shadow reports the link
 * down, and tick() then advertises again.
 */
package com.melvanix.android.host

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a BLE receiver ("SkyPatrol-TX1"), bonded and advertising: when the app connects it
 * completes the connection, offers the Nordic UART service, and once notifications are enabled on
 * its TX characteristic sends the lines of a file as 20-byte notifications.
 */
class BlePeripheral(context: Context, private val lines: File) {
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
    /**
     * Each GATT client object the app opens is set up once. A reconnect brings a new object, which
     * the next tick answers.
     */
    private val handled = mutableSetOf<BluetoothGatt>()
    private var connected: BluetoothGatt? = null
    private var sender: Thread? = null

    fun power() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName("SkyPatrol-TX1")
        shadowOf(adapter).setBondedDevices(setOf(device))
        println("[ble] SkyPatrol-TX1 (${device.address}) bonded and advertising: ${lines.path}")
    }

    /** Advertises to the app's scans and answers its new connections; runs on the main thread. */
    fun tick() {
        if (connected == null) {
            // With no LE scanner yet, the whole tick is skipped, including the check for new
            // connections.
            val scanner = adapter.bluetoothLeScanner ?: return
            val callbacks: List<ScanCallback> = shadowOf(scanner).scanCallbacks.toList()
            // Every registered callback gets the same result, with RSSI -55 and the current
            // elapsed time, on every tick until a connection is answered.
            callbacks.forEach { it.onScanResult(0, ScanResult(device, null, -55, SystemClock.elapsedRealtimeNanos())) }
        }
        val gatt = shadowOf(device).bluetoothGatts.firstOrNull { it !in handled } ?: return
        handled += gatt
        val tx = BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        val ccc = BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE)
        tx.addDescriptor(ccc)
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(NUS, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(tx) })
        shadowOf(gatt).allowCharacteristicNotification(tx)
        connected = gatt
        println("[ble] app connected")
        shadowOf(gatt).notifyConnection(device.address)
        // This check runs once per connection, right after notifyConnection returns. Streaming
        // starts only if the app wrote the enable value within the callbacks that call runs.
        // Because the gatt is already in handled, later ticks never check it again.
        if (!ccc.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return
        println("[ble] notifications enabled")
        sender = thread(name = "ble-peripheral", isDaemon = true) {
            // disconnect() interrupts this thread, and the InterruptedException thrown by a sleep
            // ends it quietly.
            try {
                // Each line plus its newline goes out in 20-byte pieces, 30 ms apart, followed by
                // a 200 ms pause. For example, a 45-byte line becomes 46 bytes, sent as 20, 20 and
                // 6.
                for (line in lines.readLines()) {
                    (line + "\n").toByteArray().toList().chunked(20).forEach { chunk ->
                        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, tx, chunk.toByteArray())
                        Thread.sleep(30)
                    }
                    Thread.sleep(200)
                }
                println("[ble] sent all ${lines.name} lines")
            } catch (_: InterruptedException) {
            }
        }
    }

    fun disconnect() {
        val gatt = connected ?: return println("[ble] not connected")
        // Interrupting and joining first means no notification can reach the app after it is told
        // the link is down.
        sender?.interrupt()
        sender?.join()
        // With connected cleared, the next tick offers scan results again.
        connected = null
        println("[ble] disconnecting")
        shadowOf(gatt).notifyDisconnection(device.address)
    }

    private companion object {
        val NUS: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
