/*
 * Finds one BLE peripheral, connects to it over GATT, turns on notifications from the
 * characteristic NUS_TX_CHAR_UUID and passes the bytes, split into text lines, to
 * SerialLineParser, reporting each stage through SkyPatrolState.setReceiver. start() calls
 * startScan(), which tries a bonded device first, then a cached or fallback address, and only then
 * runs a low-latency scan; the scan callback picks a device by name, advertised service and time
 * since the scan began. connect() stops scanning and opens GATT, and gattCallback then saves the
 * device, discovers services and writes the notification descriptor. On any disconnect it closes
 * the handle and posts a rescan. All retries go through one main-thread Handler, and a non-null
 * currentGatt stops the scan runnables, the scan callback and connect() from opening a second
 * connection.
 */
package com.melvanix.android

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import java.util.Locale
import java.util.UUID

/**
 * preferredName may hold several tokens split on comma, semicolon or pipe. With the default
 * "SkyPatrol-RX" the only token is "skypatrol-rx", which contains "rx" but none of
 * tx/node/mobile/droneid, so shouldPreferRxDevices() is true and isMobilePreferred() is false.
 */
class BleNusReceiver(
    private val context: Context,
    private val state: SkyPatrolState,
    private val parser: SerialLineParser,
    private val preferredName: String = "SkyPatrol-RX"
) {
    companion object {
        private val NUS_SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        private val NUS_TX_CHAR_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        private val CCC_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val PREFS = "sky_patrol_prefs"
        private const val PREF_LAST_BLE_ADDR = "last_ble_addr"
        private const val PREF_LAST_BLE_NAME = "last_ble_name"
        private const val RESCAN_INTERVAL_MS = 15_000L
        /**
         * Measured from connectSessionStartMs, which start() sets, not from the start of each
         * scan.
         */
        private const val TX_FALLBACK_DELAY_MS = 12_000L
        /**
         * Added to the address candidates only outside mobile mode, and only after
         * TX_FALLBACK_DELAY_MS has passed in the session.
         */
        private val KNOWN_TX_ADDR_FALLBACK: List<String> = listOf(
            "00:00:5E:00:53:01",
            "00:00:5E:00:53:02"
        )
    }

    /**
     * Runs every retry runnable and the deferred clearing of currentGatt; stop() removes
     * everything pending on it at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Read through a getter on each access rather than stored at construction, so each use sees
     * the adapter's current state.
     */
    private val adapter get() = btManager.adapter

    /**
     * Marked volatile because GATT callbacks read it and can arrive off the main thread.
     */
    @Volatile private var running = false
    private var scanning = false
    /**
     * Baseline for the 2.5 s and 6 s thresholds in onScanResult.
     */
    private var scanStartedMs = 0L
    /**
     * Together with lastDirectAddressAttemptMs, throttles direct connects to one per 10 s (bonded)
     * and one per 12 s (address); each is only updated when a device is actually chosen.
     */
    private var lastDirectBondedAttemptMs = 0L
    private var lastDirectAddressAttemptMs = 0L
    private var connectSessionStartMs = 0L

    private var currentGatt: BluetoothGatt? = null
    private var currentDevice: BluetoothDevice? = null

    /**
     * Replaced in connect() so a partial line left from an earlier device is never joined to new
     * data.
     */
    private var lineBuf = LineBuffer()
    /**
     * Set to "ble:<name or address>" in connect() and kept after a disconnect, so status updates
     * after a drop still carry the last device's label.
     */
    private var receiverLabel = "ble:auto"

    private val restartScanRunnable = Runnable {
        if (!running || currentGatt != null) return@Runnable
        startScan()
    }

    /**
     * stopScan() must run first, because startScan() returns early while scanning is still true.
     */
    private val periodicRescanRunnable = Runnable {
        if (!running || currentGatt != null) return@Runnable
        // Restart the scan periodically while no device is connected.
        stopScan()
        startScan()
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (!running || currentGatt != null) return
            val device = result.device ?: return
            val name = device.name ?: result.scanRecord?.deviceName ?: ""
            val lower = name.lowercase()
            val scanElapsedMs = (SystemClock.elapsedRealtime() - scanStartedMs).coerceAtLeast(0L)
            val preferRx = shouldPreferRxDevices()
            val isRxName = looksLikeRx(lower)
            val isTxName = looksLikeTx(lower)
            val mobilePreferred = isMobilePreferred()
            // With a blank preferredName this is true for every result, so the first device
            // reported gets connected.
            val exactPreferred = preferredName.isBlank() || matchesPreferredName(name)
            val serviceUuids = result.scanRecord?.serviceUuids
            val hasNus = serviceUuids?.any { it.uuid == NUS_SERVICE_UUID } == true
            if (preferRx && isTxName && scanElapsedMs < 2500L) {
                // In the first seconds, ignore TX while waiting for RX advertisements.
                return
            }
            // A device advertising the service is accepted at once if it sends no name or no
            // preferred name is set; otherwise it is accepted once 6 s of scanning have passed.
            val allowServiceMatch = hasNus && (
                preferredName.isBlank() || scanElapsedMs >= 6_000L || name.isBlank()
            )
            // Delayed fallback: after a few seconds, accept SkyPatrol/DroneID nodes
            // when a mobile TX device is preferred.
            val allowMobileFallback = mobilePreferred &&
                scanElapsedMs >= 6_000L &&
                (lower.contains("skypatrol") || lower.contains("droneid"))
            // Example with "SkyPatrol-RX": "SkyPatrol-RX-2" at 1 s matches the token by substring
            // and connects; an unnamed device advertising the service connects through
            // allowServiceMatch; "Other-RX" with the service connects through the first clause.
            if ((isRxName && (exactPreferred || hasNus)) ||
                exactPreferred ||
                allowServiceMatch ||
                allowMobileFallback
            ) {
                connect(device)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag lets the startScan() in restartScanRunnable get past its scanning
            // check.
            scanning = false
            state.setReceiver(receiverLabel, "error", "ble_scan_failed:$errorCode")
            // Scanning too frequently: wait longer before retrying.
            val delayMs = if (errorCode == ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY) 30_000L else 10_000L
            handler.postDelayed(restartScanRunnable, delayMs)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // Every state other than connected-with-success goes to the disconnect branch, including a
        // connected state that reports an error status.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (!running) return
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                state.setReceiver(receiverLabel, "online")
                // The stored address and name are what connectKnownAddressPreferred() and
                // start()'s stale check read later.
                currentDevice?.address?.let { addr ->
                    runCatching { prefs.edit().putString(PREF_LAST_BLE_ADDR, addr).apply() }
                }
                currentDevice?.name?.let { n ->
                    runCatching { prefs.edit().putString(PREF_LAST_BLE_NAME, n).apply() }
                }
                // Success continues in onServicesDiscovered.
                runCatching { gatt.discoverServices() }
            } else {
                state.setReceiver(receiverLabel, "disconnected", "ble_state=$newState status=$status")
                // Status 8 (connection timeout): drop the existing bond through the
                // hidden removeBond API so the next attempt pairs afresh.
                if (status == 8) {
                    // Any failure of the reflective lookup or call is swallowed, and the
                    // disconnect handling goes on.
                    runCatching {
                        currentDevice?.takeIf { it.bondState == BluetoothDevice.BOND_BONDED }?.let { dev ->
                            val m = BluetoothDevice::class.java.getMethod("removeBond")
                            m.invoke(dev)
                            state.setReceiver(receiverLabel, "connecting", "ble_repair_unbond")
                        }
                    }
                }
                runCatching { gatt.close() }
                // The identity check stops a late callback from a closed connection from clearing
                // a newer one. It runs on the main thread, after connect() has stored the handle.
                handler.post { if (currentGatt === gatt) currentGatt = null }
                currentDevice = null
                // Posted after the clearing post and with a delay, so on the same looper
                // currentGatt is already null when the runnable checks it.
                handler.postDelayed(restartScanRunnable, 1500L)
            }
        }

        // Each failure here calls disconnect(), which returns through onConnectionStateChange's
        // disconnect branch to a rescan.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                state.setReceiver(receiverLabel, "error", "ble_services_failed:$status")
                runCatching { gatt.disconnect() }
                return
            }
            val nusService = gatt.getService(NUS_SERVICE_UUID)
            val txCharacteristic = nusService?.getCharacteristic(NUS_TX_CHAR_UUID)
            if (txCharacteristic == null) {
                state.setReceiver(receiverLabel, "error", "ble_nus_missing")
                runCatching { gatt.disconnect() }
                return
            }

            // This only enables delivery on the phone side; the peripheral starts sending once the
            // CCC descriptor write below succeeds.
            val notifyOk = gatt.setCharacteristicNotification(txCharacteristic, true)
            if (!notifyOk) {
                state.setReceiver(receiverLabel, "error", "ble_notify_failed")
                runCatching { gatt.disconnect() }
                return
            }

            // Without the descriptor the method returns with no error status, and the connection
            // stays open.
            val cccd = txCharacteristic.getDescriptor(CCC_UUID) ?: return
            val wrote = runCatching {
                // From API 33 writeDescriptor takes the value and returns a status code; earlier
                // versions set the value on the descriptor and return a boolean. An exception
                // counts as a failed write.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(cccd)
                }
            }.getOrDefault(false)
            if (!wrote) {
                state.setReceiver(receiverLabel, "error", "ble_ccc_write_failed")
                runCatching { gatt.disconnect() }
            }
        }

        // Deprecated overload used by older platforms; the three-argument one below receives the
        // value directly. Both ignore other characteristics.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            if (characteristic.uuid != NUS_TX_CHAR_UUID) return
            @Suppress("DEPRECATION")
            characteristic.value?.let { handleNotifyBytes(it) }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            if (characteristic.uuid != NUS_TX_CHAR_UUID) return
            handleNotifyBytes(value)
        }
    }

    fun start() {
        // Repeated calls while running do nothing.
        if (running) return
        // The cached device is only dropped in mobile mode; in RX-first mode a mismatched cache is
        // kept and gated by the TX window instead.
        if (isMobilePreferred()) {
            // Forget a cached device whose name does not match the preferred name.
            val stale = prefs.getString(PREF_LAST_BLE_NAME, null)?.trim().orEmpty()
            if (stale.isNotEmpty() && !matchesPreferredName(stale)) {
                prefs.edit().remove(PREF_LAST_BLE_ADDR).remove(PREF_LAST_BLE_NAME).apply()
            }
        }
        running = true
        connectSessionStartMs = SystemClock.elapsedRealtime()
        startScan()
    }

    fun stop() {
        // Cleared first so GATT callbacks that arrive during teardown return early instead of
        // posting rescans.
        running = false
        stopScan()
        // Also drops a pending currentGatt clear, which is why currentGatt is set to null directly
        // below.
        handler.removeCallbacksAndMessages(null)
        runCatching { currentGatt?.disconnect() }
        runCatching { currentGatt?.close() }
        currentGatt = null
        currentDevice = null
        state.setReceiver(receiverLabel, "disconnected")
    }

    private fun startScan() {
        if (!running) return
        // Returns without posting a retry.
        if (!hasBlePermissions()) {
            state.setReceiver(receiverLabel, "error", "ble_permission_missing")
            return
        }
        val bluetoothAdapter = adapter
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled || scanner == null) {
            state.setReceiver(receiverLabel, "error", "ble_unavailable")
            handler.postDelayed(restartScanRunnable, 3_000L)
            return
        }
        if (scanning) return
        // Set before the direct connects; when one succeeds, connect() calls stopScan(), which
        // clears the flag again.
        scanning = true
        scanStartedMs = SystemClock.elapsedRealtime()
        state.setReceiver(receiverLabel, "connecting")
        if (connectBondedPreferred()) {
            return
        }
        if (connectKnownAddressPreferred()) {
            return
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            // No filters, so every advertisement reaches onScanResult, which does all the
            // matching.
            scanner.startScan(null, settings, scanCallback)
        } catch (err: Throwable) {
            scanning = false
            state.setReceiver(receiverLabel, "error", "ble_scan_start_failed:${err.message}")
            handler.postDelayed(restartScanRunnable, 15_000L)
            return
        }
        // Removed before posting so at most one periodic rescan is pending.
        handler.removeCallbacks(periodicRescanRunnable)
        handler.postDelayed(periodicRescanRunnable, RESCAN_INTERVAL_MS)
    }

    private fun stopScan() {
        // With Bluetooth off there is no scanner, and the flag is still cleared.
        val scanner = adapter?.bluetoothLeScanner
        if (!scanning) return
        runCatching { scanner?.stopScan(scanCallback) }
        scanning = false
        handler.removeCallbacks(periodicRescanRunnable)
    }

    private fun connect(device: BluetoothDevice) {
        // Uses autoConnect false, a direct attempt, over the LE transport.
        if (!running || currentGatt != null) return
        stopScan()
        // A device with no or a blank name is labelled by address, for example "ble:" followed by
        // the MAC.
        val title = device.name?.takeIf { it.isNotBlank() } ?: device.address
        receiverLabel = "ble:$title"
        state.setReceiver(receiverLabel, "connecting")
        lineBuf = LineBuffer()
        currentDevice = device
        currentGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // No handle means no callback will come, so scanning resumes as after a failed connect.
        if (currentGatt == null) handler.postDelayed(restartScanRunnable, 1500L)
    }

    private fun connectBondedPreferred(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Within 10 s of the last bonded connect this returns false and startScan falls through to
        // the next step.
        if (now - lastDirectBondedAttemptMs < 10_000L) return false
        val bonded = adapter?.bondedDevices ?: return false
        if (bonded.isEmpty()) return false

        val pref = preferredName.trim()
        val mobilePreferred = isMobilePreferred()
        val match = bonded
            .asSequence()
            .filter { dev ->
                val n = dev.name?.trim().orEmpty()
                if (n.isBlank()) return@filter false
                // With no preferred name, any bonded device with a name qualifies.
                if (pref.isBlank()) return@filter true
                if (mobilePreferred) {
                    matchesPreferredName(n)
                } else {
                    // Outside mobile mode any bonded "SkyPatrol" device also qualifies.
                    matchesPreferredName(n) || n.contains("SkyPatrol", ignoreCase = true)
                }
            }
            .sortedWith(
                compareByDescending<BluetoothDevice> {
                    val n = (it.name ?: "").lowercase()
                    n.contains("sky") && n.contains("rx")
                }.thenBy { (it.name ?: "").lowercase() }
            )
            .firstOrNull()
            ?: return false

        lastDirectBondedAttemptMs = now
        state.setReceiver(receiverLabel, "connecting", "ble_connect_bonded")
        connect(match)
        return true
    }

    private fun connectKnownAddressPreferred(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastDirectAddressAttemptMs < 12_000L) return false
        val bAdapter = adapter ?: return false
        val mobilePreferred = isMobilePreferred()

        // In RX-first mode, only reconnect to a cached non-RX device once the
        // fallback delay since the session start has passed.
        val preferRx = shouldPreferRxDevices()
        val lastName = prefs.getString(PREF_LAST_BLE_NAME, null)?.trim().orEmpty()
        val elapsedSinceSession = (now - connectSessionStartMs).coerceAtLeast(0L)
        val txRestoreWindowOpen = elapsedSinceSession >= TX_FALLBACK_DELAY_MS
        // Example in RX-first mode with a cached "SkyPatrol-TX": at 5 s into the session this
        // returns false, and from 12 s on the cached address is tried. An empty cached name also
        // fails looksLikeRx and waits.
        if (preferRx && !looksLikeRx(lastName) && !txRestoreWindowOpen) {
            return false
        }

        // Insertion-ordered and free of duplicates, so the cached address is tried before the
        // fallbacks.
        val candidates = linkedSetOf<String>()
        prefs.getString(PREF_LAST_BLE_ADDR, null)?.trim()?.let { last ->
            if (last.isNotBlank() && last.length >= 11) {
                // In mobile mode the cached address is used only when the cached name matches the
                // preferred tokens.
                if (!mobilePreferred || matchesPreferredName(lastName)) {
                    candidates.add(last)
                }
            }
        }

        if (txRestoreWindowOpen && !mobilePreferred) {
            candidates.addAll(KNOWN_TX_ADDR_FALLBACK)
        }

        if (candidates.isEmpty()) return false

        // Addresses that getRemoteDevice rejects are skipped; only the first accepted one is
        // connected, so each call makes at most one attempt.
        val device = candidates
            .asSequence()
            .mapNotNull { addr -> runCatching { bAdapter.getRemoteDevice(addr) }.getOrNull() }
            .firstOrNull()
            ?: return false

        lastDirectAddressAttemptMs = now
        state.setReceiver(receiverLabel, "connecting", "ble_connect_addr")
        connect(device)
        return true
    }

    /**
     * An unterminated tail waits in lineBuf until a later notification brings its newline.
     */
    private fun handleNotifyBytes(data: ByteArray) {
        // Each complete line is tagged with the label current when it arrives.
        lineBuf.feed(data).forEach { line -> parser.process(receiverLabel, line) }
    }

    private fun hasBlePermissions(): Boolean {
        // From API 31 both scan and connect permissions are needed; earlier versions need fine
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val scan = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
            val connect = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
            return scan && connect
        }
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun shouldPreferRxDevices(): Boolean {
        val tokens = preferredTokens()
        if (tokens.isEmpty()) return looksLikeRx(preferredName)
        val hasRx = tokens.any { looksLikeRx(it) }
        val hasTxOrMobile = tokens.any { looksLikeTx(it) || it.contains("droneid") || it.contains("mobile") }
        // Prefer RX-first only when config is explicitly RX-targeted.
        return hasRx && !hasTxOrMobile
    }

    private fun looksLikeRx(name: String?): Boolean {
        val n = (name ?: "").lowercase()
        return n.contains("rx") || n.contains("receiver")
    }

    private fun looksLikeTx(name: String?): Boolean {
        val n = (name ?: "").lowercase()
        // "node" counts as TX too, and the check is by substring, so any name containing "tx"
        // matches.
        return n.contains("tx") || n.contains("node")
    }

    private fun isMobilePreferred(): Boolean {
        val tokens = preferredTokens()
        if (tokens.isEmpty()) {
            val p = preferredName.lowercase()
            return p.contains("tx") || p.contains("node") || p.contains("mobile") || p.contains("droneid")
        }
        // A name can match both sets: "rx-node" is mobile mode and, because of "node", not
        // RX-first.
        return tokens.any { it.contains("tx") || it.contains("node") || it.contains("mobile") || it.contains("droneid") }
    }

    private fun preferredTokens(): List<String> {
        return preferredName
            .split(',', ';', '|')
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }
    }

    private fun matchesPreferredName(candidateRaw: String?): Boolean {
        val candidate = candidateRaw?.trim()?.lowercase().orEmpty()
        if (candidate.isEmpty()) return false
        val tokens = preferredTokens()
        if (tokens.isEmpty()) return false
        // Example: token "skypatrol*" matches "SkyPatrol-RX" by prefix; a bare "*" leaves an empty
        // prefix and matches nothing; other tokens match by substring.
        return tokens.any { token ->
            if (token.endsWith("*")) {
                val prefix = token.removeSuffix("*")
                if (prefix.isEmpty()) false else candidate.startsWith(prefix)
            } else {
                candidate == token || candidate.contains(token)
            }
        }
    }
}
