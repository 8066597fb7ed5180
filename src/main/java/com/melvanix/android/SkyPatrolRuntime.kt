/*
 * Lazily builds one shared SkyPatrolState per process and wires it to a serial line parser, a USB
 * receiver, a BLE receiver and a local HTTP server on port 8787, all created from the application
 * context. ensureStarted is the entry point, and requestBleStart and snapshotOrNull work on the
 * same state. An HTTP start failure and missing BLE permissions are recorded as receiver errors on
 * the state rather than thrown.
 */
package com.melvanix.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import fi.iki.elonen.NanoHTTPD
import java.io.File
import org.json.JSONObject

object SkyPatrolRuntime {
    /**
     * Guards first-time setup and BLE restarts so that at most one set of components is built.
     */
    private val lock = Any()

    /**
     * Volatile so the unlocked fast-path read in ensureStarted sees a value that another thread
     * assigned inside the lock.
     */
    @Volatile
    private var state: SkyPatrolState? = null

    private var server: LocalHttpServer? = null
    private var usbReceiver: UsbRxReceiver? = null
    private var bleReceiver: BleNusReceiver? = null

    fun ensureStarted(context: Context): SkyPatrolState {
        // Double-checked start: the first check skips locking once running, and the re-check
        // inside the lock stops two racing callers from building two servers on the same port.
        state?.let { return it }
        synchronized(lock) {
            state?.let { return it }

            val app = context.applicationContext
            val dataDir = File(app.filesDir, "sky_patrol_data")
            val logsDir = File(dataDir, "logs")
            // mkdirs also creates sky_patrol_data, and its result is ignored, so an existing
            // directory is fine.
            logsDir.mkdirs()

            val logger = AppLogger(logsDir)
            val signatureStats = loadSignatureStats(app.assets)

            val localState = SkyPatrolState(
                logsDir = logsDir,
                logger = logger,
                signaturesPath = "assets/web/signatures/drone_wifi_ble_signatures.json",
                signatureStats = signatureStats
            )

            val parser = SerialLineParser(localState)
            val usb = UsbRxReceiver(app, localState, parser)
            val ble = BleNusReceiver(
                context = app,
                state = localState,
                parser = parser,
                preferredName = "SkyPatrol-TX*,DroneID"
            )
            val http = LocalHttpServer(app, localState, 8787)

            // The second argument is NanoHTTPD's daemon flag. The exception is captured, so an
            // occupied port marks the HTTP receiver as error while USB and BLE still start.
            val started = runCatching { http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }
            started.exceptionOrNull()?.let { error ->
                localState.setReceiver("http:127.0.0.1:8787", "error", error.message ?: "http_start_failed")
            }

            usb.start()
            // Without runtime permissions BLE stays stopped and the error is visible in snapshots;
            // requestBleStart can retry once permissions are granted.
            if (hasBlePermissions(app)) {
                ble.start()
            } else {
                localState.setReceiver("ble:auto", "error", "ble_permission_missing")
            }

            // state is assigned last, so the unlocked read in ensureStarted cannot return a state
            // whose receivers have not been started yet.
            server = http
            usbReceiver = usb
            bleReceiver = ble
            state = localState
            return localState
        }
    }

    /**
     * Retries BLE, for example after a permission grant. ensureStarted runs first, so bleReceiver
     * is normally present when the lock is taken.
     */
    fun requestBleStart(context: Context) {
        val app = context.applicationContext
        val localState = ensureStarted(app)
        synchronized(lock) {
            val ble = bleReceiver ?: return
            if (hasBlePermissions(app)) {
                ble.start()
            } else {
                localState.setReceiver("ble:auto", "error", "ble_permission_missing")
            }
        }
    }

    /**
     * Returns null before the first ensureStarted call and never starts anything itself.
     */
    fun snapshotOrNull(): JSONObject? {
        return state?.snapshot()
    }

    /**
     * On Android 12 (API S) and later, BLE scanning needs both SCAN and CONNECT; earlier versions
     * gate scanning on fine location instead.
     */
    private fun hasBlePermissions(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return isGranted(context, Manifest.permission.BLUETOOTH_SCAN) &&
                isGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
        }
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun isGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
