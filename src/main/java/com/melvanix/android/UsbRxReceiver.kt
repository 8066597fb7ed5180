/*
 * Finds a USB serial receiver, gets permission for it, opens it at 115200 baud 8N1 and passes each
 * complete text line to the parser on a background daemon thread, reporting every state change
 * through state.setReceiver. start() registers the permission broadcast receiver and launches the
 * worker. loop() picks a device with findPreferredDriver, connects, and hands the port to readLoop
 * until a read fails or stop() is called, then starts over. Permission replies arrive on the
 * broadcast receiver and wake the waiting worker through permissionLock. stop() clears running,
 * closes the open port and interrupts the worker so that blocked reads, sleeps and permission
 * waits end.
 */
package com.melvanix.android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.util.Locale
import kotlin.concurrent.thread

class UsbRxReceiver(
    private val context: Context,
    private val state: SkyPatrolState,
    private val parser: SerialLineParser
) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Matches this vendor and product pair to the CDC ACM driver even when the default prober has
     * no entry for it; findPreferredDriver merges both probers' results.
     */
    private val customProber = UsbSerialProber(
        ProbeTable().apply {
            // Native USB CDC (ACM) device.
            addProduct(0x303A, 0x1001, CdcAcmSerialDriver::class.java)
        }
    )

    @Volatile
    private var running = false
    @Volatile
    private var worker: Thread? = null
    /**
     * Set only while readLoop is running, so that stop() on another thread can close the port the
     * worker is reading from.
     */
    private var currentPort: UsbSerialPort? = null

    private val permissionLock = Object()
    @Volatile
    private var permissionResult: Boolean? = null

    private var receiverRegistered = false
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // Other broadcasts are ignored, so a stray intent cannot end the wait with a false
            // answer.
            if (intent == null || intent.action != ACTION_USB_PERMISSION) return
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            synchronized(permissionLock) {
                permissionResult = granted
                permissionLock.notifyAll()
            }
        }
    }

    fun start() {
        // A second call while running does nothing, so only one worker is ever started.
        if (running) return
        registerPermissionReceiver()
        running = true
        // The worker is stored before it runs: an old worker that outlives stop() sees that it is no
        // longer the current one and ends.
        worker = thread(start = false, name = "usb-rx-worker", isDaemon = true) { loop() }
        worker?.start()
    }

    /**
     * Closing the port first makes a pending read fail or return, and the interrupt cuts short
     * sleepMs and the permission wait; the worker then sees running is false or that it is no
     * longer the current worker.
     */
    fun stop() {
        running = false
        try {
            currentPort?.close()
        } catch (_: Throwable) {
        }
        currentPort = null
        worker?.interrupt()
        worker = null
        unregisterPermissionReceiver()
    }

    private fun loop() {
        while (running && worker === Thread.currentThread()) {
            try {
                val driver = findPreferredDriver()
                if (driver == null) {
                    // Tells apart nothing plugged in from devices that are attached but have no
                    // matching serial driver or allowed vendor ID.
                    if (usbManager.deviceList.isEmpty()) {
                        state.setReceiver("usb:auto", "disconnected")
                    } else {
                        state.setReceiver("usb:auto", "error", "usb_no_serial_driver")
                    }
                    sleepMs(1200)
                    continue
                }

                val dev = driver.device
                val label = portLabel(dev)
                if (!ensurePermission(dev, label)) {
                    state.setReceiver(label, "error", "usb_permission_denied")
                    sleepMs(1200)
                    continue
                }

                val connection = usbManager.openDevice(dev)
                if (connection == null) {
                    state.setReceiver(label, "error", "usb_open_failed")
                    sleepMs(1000)
                    continue
                }

                // Only the first port of a multi-port device is used.
                val port = driver.ports.firstOrNull()
                if (port == null) {
                    state.setReceiver(label, "error", "usb_no_port")
                    try { connection.close() } catch (_: Throwable) {}
                    sleepMs(1000)
                    continue
                }

                try {
                    port.open(connection)
                    port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                    currentPort = port
                    state.setReceiver(label, "online")
                    // Remembering the device ID lets the next findPreferredDriver pick this device
                    // without probing.
                    prefs.edit().putInt(PREF_RX_DEVICE_ID, dev.deviceId).apply()

                    // Returns on a read error or on stop; the finally block then releases both
                    // handles and the outer loop reconnects at once, with no pause.
                    readLoop(port, label)
                } finally {
                    try { port.close() } catch (_: Throwable) {}
                    try { connection.close() } catch (_: Throwable) {}
                    if (currentPort === port) currentPort = null
                    state.setReceiver(label, "disconnected")
                }
            } catch (exc: Exception) {
                // Failures from open or setParameters land here after the finally block has run,
                // so the error is reported under the generic label.
                state.setReceiver("usb:auto", "error", exc.message ?: "usb_error")
                sleepMs(1000)
            }
        }
    }

    private fun readLoop(port: UsbSerialPort, label: String) {
        val buffer = ByteArray(1024)
        val lines = LineBuffer()
        while (running && worker === Thread.currentThread()) {
            val read = try {
                // The 300 ms timeout keeps the loop rechecking running; a timeout returns 0 and is
                // skipped below.
                port.read(buffer, 300)
            } catch (exc: Exception) {
                state.setReceiver(label, "error", exc.message ?: "usb_read_error")
                return
            }
            if (read <= 0) continue

            // Complete lines go to the parser; a tail without its newline waits for a later read.
            lines.feed(buffer.copyOf(read)).forEach { raw -> parser.process(label, raw) }
        }
    }

    private fun findPreferredDriver(): UsbSerialDriver? {
        val probed = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        val custom = customProber.findAllDrivers(usbManager)
        // distinctBy keeps the first driver for each device ID, so the default prober's driver
        // wins over the custom one, and sorting by ID fixes the order used for probing and for the
        // fallback.
        val drivers = (probed + custom)
            .distinctBy { it.device.deviceId }
            .filter {
                val vid = it.device.vendorId
                vid == 0x303A || vid == 0x2886 || vid == 0x10C4 || vid == 0x1A86
            }
            .sortedBy { it.device.deviceId }

        if (drivers.isEmpty()) return null

        // With -1 meaning nothing stored: if the stored ID is 1003 and the candidates are 1002 and
        // 1003, the 1003 driver is returned without any probe.
        val lastId = prefs.getInt(PREF_RX_DEVICE_ID, -1)
        if (lastId >= 0) {
            val preferred = drivers.firstOrNull { it.device.deviceId == lastId }
            if (preferred != null) return preferred
        }

        // A single candidate is used without a probe, which saves up to 3 s.
        if (drivers.size == 1) return drivers.first()

        // Each probe can take up to 3 s; when none of two candidates answers, this costs about 6 s
        // before the lowest ID is chosen.
        for (driver in drivers) {
            if (probeIsRx(driver)) return driver
        }

        return drivers.first()
    }

    // Listens on the port for up to 3 s and checks the output for the receiver's banner lines.
    private fun probeIsRx(driver: UsbSerialDriver): Boolean {
        val dev = driver.device
        val label = portLabel(dev)
        if (!ensurePermission(dev, label)) return false

        val connection = usbManager.openDevice(dev) ?: return false
        val port = driver.ports.firstOrNull()
        if (port == null) {
            try { connection.close() } catch (_: Throwable) {}
            return false
        }

        var isRx = false
        try {
            port.open(connection)
            port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            val deadline = System.currentTimeMillis() + 3_000
            val buffer = ByteArray(256)
            val builder = StringBuilder()

            // Stopping or replacing the worker ends the probe early with no match.
            while (running && worker === Thread.currentThread() && System.currentTimeMillis() < deadline) {
                val read = try {
                    port.read(buffer, 250)
                } catch (_: Exception) {
                    break
                }
                if (read <= 0) continue
                // Text is collected across reads, so a banner split over two chunks still matches.
                builder.append(String(buffer, 0, read, Charsets.UTF_8))
                val all = builder.toString()
                if (all.contains("[RX] FLY PATROL LoRa receiver start") ||
                    all.contains("[RX] LoRa init OK") ||
                    all.contains("[RX] alive ready=")
                ) {
                    isRx = true
                    break
                }
                // This banner ends the probe at once with isRx still false, instead of waiting out
                // the deadline.
                if (all.contains("Sensor node + LoRa TX starting")) {
                    break
                }
            }
        } finally {
            try { port.close() } catch (_: Throwable) {}
            try { connection.close() } catch (_: Throwable) {}
        }

        return isRx
    }

    private fun ensurePermission(dev: UsbDevice, label: String): Boolean {
        if (usbManager.hasPermission(dev)) return true

        // The worker blocks here for up to 6 s while the system permission dialog is shown.
        state.setReceiver(label, "connecting", "usb_permission")
        // Cleared before the request so that an answer from an earlier request is not reused.
        permissionResult = null
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        usbManager.requestPermission(dev, pendingIntent)

        synchronized(permissionLock) {
            // Checking under the lock skips the wait if the broadcast already arrived between
            // requestPermission and this point.
            if (permissionResult == null) {
                try {
                    permissionLock.wait(6_000)
                } catch (_: InterruptedException) {
                }
            }
        }
        // hasPermission also covers a timeout or an interrupt where no broadcast was received.
        return permissionResult == true || usbManager.hasPermission(dev)
    }

    private fun portLabel(dev: UsbDevice): String {
        // For example vendor 0x1A86, product 0x00AB and device ID 7 give
        // "usb:vid=1a86:pid=00ab:id=7"; Locale.US keeps the digits ASCII.
        return "usb:vid=%04x:pid=%04x:id=%d".format(
            Locale.US,
            dev.vendorId,
            dev.productId,
            dev.deviceId
        )
    }

    private fun registerPermissionReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // The export flag is passed only on Android 13 and later, where that overload of
        // registerReceiver exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(permissionReceiver, filter)
        }
        receiverRegistered = true
    }

    private fun unregisterPermissionReceiver() {
        if (!receiverRegistered) return
        try {
            // Errors are ignored, for example when the receiver is already unregistered.
            context.unregisterReceiver(permissionReceiver)
        } catch (_: Throwable) {
        }
        receiverRegistered = false
    }

    /**
     * An interrupt only ends the sleep early; callers recheck running and the worker identity
     * afterwards.
     */
    private fun sleepMs(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
        }
    }

    companion object {
        private const val PREFS = "sky_patrol_prefs"
        private const val PREF_RX_DEVICE_ID = "rx_device_id"
        /**
         * Must match both the IntentFilter and the intent wrapped in the PendingIntent, or replies
         * never reach the receiver.
         */
        private const val ACTION_USB_PERMISSION = "com.melvanix.android.USB_PERMISSION"
    }
}
