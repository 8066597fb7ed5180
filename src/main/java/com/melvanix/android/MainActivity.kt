package com.melvanix.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity that draws the monitoring dashboard: status badges, status text, a meta line and a
 * WebView map. It redraws them from the stored GuardLiveStore snapshot plus the phone's own
 * position.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var txtServiceBadge: TextView
    private lateinit var txtZoneBadge: TextView
    private lateinit var txtMonitorStatus: TextView
    private lateinit var txtLiveUpdated: TextView
    private lateinit var txtMapMeta: TextView
    private lateinit var mapWebView: WebView

    /**
     * Handler bound to the main looper, so the refresh loop always touches views on the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Set only in onPageFinished. Until then updateMap returns early, so no script is evaluated
     * before guard_map.html has finished loading.
     */
    private var mapReady = false
    /**
     * Phone position from the listener or a last-known fix. Both values are null until the first
     * fix and are always written together.
     */
    private var deviceLat: Double? = null
    private var deviceLon: Double? = null

    /**
     * Self-rescheduling loop: each run refreshes, then posts itself again after UI_REFRESH_MS.
     * onResume removes it before posting, so at most one chain runs, and onPause stops it.
     */
    private val uiRefreshRunnable = object : Runnable {
        override fun run() {
            refreshDashboard()
            uiHandler.postDelayed(this, UI_REFRESH_MS)
        }
    }

    /**
     * The result is ignored; a denial just leaves notifications unavailable.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * On grant, updates start at once instead of waiting for the next onResume, and the dashboard
     * is redrawn.
     */
    private val locationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                startLocationUpdates()
                refreshDashboard()
            }
        }

    /**
     * Uses isNotEmpty because all() on an empty map returns true, which would otherwise treat a
     * cancelled request as fully granted.
     */
    private val blePermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.isNotEmpty() && grants.values.all { it }) {
                SkyPatrolRuntime.requestBleStart(this)
            }
        }

    /**
     * One listener instance is registered for both providers, so a single removeUpdates call
     * detaches both. Every fix is drawn immediately.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            deviceLat = location.latitude
            deviceLon = location.longitude
            refreshDashboard()
        }

        override fun onProviderEnabled(provider: String) {
            // no-op
        }

        override fun onProviderDisabled(provider: String) {
            // no-op
        }
    }

    /**
     * Views must be bound before configureMapWebView and refreshDashboard run; touching a lateinit
     * field earlier would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        txtServiceBadge = findViewById(R.id.txtServiceBadge)
        txtZoneBadge = findViewById(R.id.txtZoneBadge)
        txtMonitorStatus = findViewById(R.id.txtMonitorStatus)
        txtLiveUpdated = findViewById(R.id.txtLiveUpdated)
        txtMapMeta = findViewById(R.id.txtMapMeta)
        mapWebView = findViewById(R.id.mapWebView)
        findViewById<ImageView>(R.id.imgBrandLogo).setImageResource(R.drawable.logo_sky_patrol)

        configureMapWebView()
        // Forces monitoringEnabled on before the service is started below.
        ensureAutoConfig()

        // Each request returns early when it is not needed, so at most three permission requests
        // are launched here.
        requestNotificationPermissionIfNeeded()
        requestLocationPermissionIfNeeded()
        requestBlePermissionIfNeeded()

        // Started unconditionally here; onResume starts the service only when isRunning reports
        // false.
        GuardAlertService.start(this)
        // The override text lasts for this one refresh only; later refreshes fall back to the
        // stored status.
        refreshDashboard("Monitoring uruchamianie...")
    }

    override fun onResume() {
        super.onResume()

        // Re-applied on every resume, so a disabled flag saved elsewhere is switched back on.
        ensureAutoConfig()
        refreshDashboard()

        uiHandler.removeCallbacks(uiRefreshRunnable)
        uiHandler.post(uiRefreshRunnable)

        if (!GuardAlertService.isRunning()) {
            GuardAlertService.start(this)
        }

        // Location updates follow the resume/pause cycle and are not delivered while the activity
        // is paused.
        startLocationUpdates()
    }

    override fun onPause() {
        uiHandler.removeCallbacks(uiRefreshRunnable)
        stopLocationUpdates()
        super.onPause()
    }

    override fun onDestroy() {
        // runCatching ensures a failure here cannot skip super.onDestroy.
        runCatching { mapWebView.destroy() }
        super.onDestroy()
    }

    /**
     * Writes preferences only when the flag is off, so nothing is saved when monitoring is already
     * enabled.
     */
    private fun ensureAutoConfig() {
        val cfg = GuardPrefs.load(this)
        if (!cfg.monitoringEnabled) {
            GuardPrefs.save(this, cfg.copy(monitoringEnabled = true))
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (isGranted(Manifest.permission.POST_NOTIFICATIONS)) return
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun requestLocationPermissionIfNeeded() {
        if (hasLocationPermission()) return
        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun requestBlePermissionIfNeeded() {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31 (S).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // Only missing permissions are requested. For example, if BLUETOOTH_SCAN is already
        // granted, the launched array holds only BLUETOOTH_CONNECT.
        val missing = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT).filterNot(::isGranted)
        if (missing.isEmpty()) return
        blePermissionLauncher.launch(missing.toTypedArray())
    }

    private fun isGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Either fine or coarse access is enough here, although the request itself asks only for fine
     * location.
     */
    private fun hasLocationPermission(): Boolean {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun startLocationUpdates() {
        if (!hasLocationPermission()) return
        // If no LocationManager is available, the method returns quietly and no updates arrive.
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return

        // GPS is bound at 2 s / 2 m and network at 3 s / 5 m. Both feed the same fields, so
        // whichever provider reports last wins.
        bindProvider(lm, LocationManager.GPS_PROVIDER, 2000L, 2f)
        bindProvider(lm, LocationManager.NETWORK_PROVIDER, 3000L, 5f)
    }

    private fun bindProvider(
        lm: LocationManager,
        provider: String,
        minTimeMs: Long,
        minDistanceM: Float
    ) {
        // A disabled provider is skipped and is not retried until the next startLocationUpdates
        // call.
        if (!lm.isProviderEnabled(provider)) return

        // Any exception from registration is swallowed, so the activity keeps running without
        // updates from that provider.
        runCatching {
            lm.requestLocationUpdates(
                provider,
                minTimeMs,
                minDistanceM,
                locationListener,
                Looper.getMainLooper()
            )
        }

        // Seeds the position before the first update arrives. Because network is bound after GPS,
        // its last-known fix overwrites GPS's when both exist. No refresh is triggered here; the
        // next refreshDashboard shows it.
        val last = runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
        if (last != null) {
            deviceLat = last.latitude
            deviceLon = last.longitude
        }
    }

    private fun stopLocationUpdates() {
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        runCatching { lm.removeUpdates(locationListener) }
    }

    /**
     * JavaScript is required for the map page to receive updates. Zoom works by gesture only, with
     * no on-screen controls.
     */
    private fun configureMapWebView() {
        val settings = mapWebView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.setSupportZoom(true)
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        mapWebView.setBackgroundColor(Color.TRANSPARENT)

        // Flips mapReady and refreshes, so the first payload is pushed as soon as the page is
        // ready. Each further page finish simply pushes again.
        mapWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                mapReady = true
                refreshDashboard()
            }
        }
        mapWebView.loadUrl("file:///android_asset/guard_map.html")
    }

    /**
     * Called from the loop, location fixes, permission grant and page load, always on the main
     * thread. Each call reloads the whole snapshot.
     */
    private fun refreshDashboard(overrideStatus: String? = null) {
        val live = GuardLiveStore.load(this)
        // Treated as running if either the service reports so or the stored snapshot says so.
        val serviceRunning = GuardAlertService.isRunning() || live.serviceRunning

        if (serviceRunning) {
            txtServiceBadge.text = "Monitoring: aktywny"
            txtServiceBadge.setBackgroundResource(R.drawable.badge_active)
        } else {
            txtServiceBadge.text = "Monitoring: stop"
            txtServiceBadge.setBackgroundResource(R.drawable.badge_idle)
        }

        when {
            // A critical zone takes precedence over the zones-enabled badge.
            live.inCriticalZone -> {
                txtZoneBadge.text = "ALARM krytyczny"
                txtZoneBadge.setBackgroundResource(R.drawable.badge_alert)
            }
            live.zonesEnabled -> {
                txtZoneBadge.text = "Strefy: aktywne"
                txtZoneBadge.setBackgroundResource(R.drawable.badge_zone)
            }
            else -> {
                txtZoneBadge.text = "Strefy: brak"
                txtZoneBadge.setBackgroundResource(R.drawable.badge_idle)
            }
        }

        // Priority order: override text, then stored status, then a generic running text, then the
        // stopped text.
        val statusText = when {
            !overrideStatus.isNullOrBlank() -> overrideStatus
            live.status.isNotBlank() -> live.status
            serviceRunning -> "Monitoring aktywny."
            else -> "Monitoring: wyłączony"
        }
        txtMonitorStatus.text = statusText

        // A timestamp of zero or less means the snapshot was never updated, so the placeholder
        // clock is shown.
        txtLiveUpdated.text = if (live.updatedAtMs > 0L) {
            "Ostatnia aktualizacja: ${formatClock(live.updatedAtMs)}"
        } else {
            "Ostatnia aktualizacja: --:--:--"
        }

        txtMapMeta.text = buildMapMeta(live)
        updateMap(live)
    }

    private fun buildMapMeta(live: GuardLiveSnapshot): String {
        // Blank or malformed JSON parses to an empty array, so the count becomes 0.
        val zonesCount = parseJsonArray(live.criticalZonesJson).length()
        val coverageCount = parseJsonArray(live.coveragePointsJson).length()
        // A position is shown only when both of its coordinates are present.
        val pilotInfo = if (live.lastPilotLat != null && live.lastPilotLon != null) {
            "Pilot ${fmt(live.lastPilotLat)}, ${fmt(live.lastPilotLon)}"
        } else {
            "Pilot -"
        }
        val droneInfo = if (live.lastDroneLat != null && live.lastDroneLon != null) {
            "Dron ${fmt(live.lastDroneLat)}, ${fmt(live.lastDroneLon)}"
        } else {
            "Dron -"
        }
        val phoneInfo = if (deviceLat != null && deviceLon != null) {
            "Telefon ${fmt(deviceLat)}, ${fmt(deviceLon)}"
        } else {
            "Telefon -"
        }
        // Example: 2 zones, 0 coverage points, pilot at 52.1, 21.0, no drone or phone gives
        // "Strefy 2 | Zasiegi 0 | Pilot 52.100000, 21.000000 | Dron - | Telefon -".
        return "Strefy $zonesCount | Zasiegi $coverageCount | $pilotInfo | $droneInfo | $phoneInfo"
    }

    private fun updateMap(live: GuardLiveSnapshot) {
        if (!mapReady) return

        val payload = JSONObject()
        // JSONObject.NULL keeps each key present as JSON null; calling put with a Kotlin null
        // would remove the key instead.
        payload.put("pilotLat", live.lastPilotLat ?: JSONObject.NULL)
        payload.put("pilotLon", live.lastPilotLon ?: JSONObject.NULL)
        payload.put("droneLat", live.lastDroneLat ?: JSONObject.NULL)
        payload.put("droneLon", live.lastDroneLon ?: JSONObject.NULL)
        payload.put("deviceLat", deviceLat ?: JSONObject.NULL)
        payload.put("deviceLon", deviceLon ?: JSONObject.NULL)
        payload.put("zones", parseJsonArray(live.criticalZonesJson))
        payload.put("coverage", parseJsonArray(live.coveragePointsJson))

        // The JSONObject's string form is inserted directly as a JavaScript object literal
        // argument.
        val script = "window.__skyUpdate($payload);"
        // The evaluation result is ignored, and failures are swallowed.
        runCatching { mapWebView.evaluateJavascript(script, null) }
    }

    /**
     * Formats in the device's time zone as a 24-hour clock.
     */
    private fun formatClock(tsMs: Long): String {
        val cal = Calendar.getInstance()
        cal.timeInMillis = tsMs
        return String.format(
            Locale.getDefault(),
            "%02d:%02d:%02d",
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND)
        )
    }

    private fun fmt(v: Double?): String {
        // Null, NaN or infinite values display as "-".
        if (v == null || v.isNaN() || v.isInfinite()) return "-"
        // Locale.US forces a dot decimal separator with six decimals, so 52.2297 becomes
        // "52.229700".
        return String.format(Locale.US, "%.6f", v)
    }

    private fun parseJsonArray(raw: String): JSONArray {
        // Returns an empty array for blank or unparsable input, including a JSON object, so
        // callers never handle exceptions.
        if (raw.isBlank()) return JSONArray()
        return runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
    }

    companion object {
        /**
         * Period of the dashboard refresh loop in milliseconds.
         */
        private const val UI_REFRESH_MS = 1500L
    }
}
