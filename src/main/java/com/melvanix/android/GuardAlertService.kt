/*
 * Runs a foreground Android service that polls a server for drone and pilot positions, checks them
 * against polygon zones, and posts status and alert notifications. The companion's start and stop
 * send intents to onStartCommand. A start intent launches a single polling coroutine on the IO
 * dispatcher. A stop intent records monitoring as disabled and tears the service down. Each pass
 * of the loop reloads GuardPrefs, logs in through a session cookie when needed, refreshes zones
 * and coverage circles at most once a minute, and then fetches state for processState. Every
 * status change is shown in the one ongoing notification and saved through GuardLiveStore.
 */
package com.melvanix.android

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-poll state lives in instance fields that the polling coroutine writes. The running flag
 * lives in the companion so callers can query it without binding to the service.
 */
class GuardAlertService : Service() {
    companion object {
        /**
         * Both actions are delivered through startForegroundService, so each one has to reach
         * startForeground. An intent with no action, such as a sticky restart with a null intent,
         * is handled as a start.
         */
        private const val ACTION_START = "com.melvanix.android.guard.START"
        private const val ACTION_STOP = "com.melvanix.android.guard.STOP"

        private const val STATUS_CHANNEL_ID = "sky_patrol_guard_status"
        private const val ALERT_CHANNEL_ID = "sky_patrol_guard_alert"
        private const val INFO_CHANNEL_ID = "sky_patrol_guard_info"
        /**
         * Every startForeground call reuses this id, so each status update replaces the single
         * ongoing notification instead of adding a new one.
         */
        private const val STATUS_NOTIFICATION_ID = 31001

        /**
         * Pacing: after a successful pass the state is polled every 3 s and zones every 60 s. Each
         * target gets a critical alert at most once per 45 s, and an info notification in
         * zone-less mode at most once per 5 minutes.
         */
        private const val POLL_MS = 3_000L
        private const val ZONES_REFRESH_MS = 60_000L
        private const val ALERT_COOLDOWN_MS = 45_000L
        private const val INFO_COOLDOWN_MS = 5 * 60_000L
        /**
         * This SharedPreferences file and key hold the highest mobile test sequence already
         * handled, so a test is not shown again after the service restarts.
         */
        private const val MOBILE_TEST_PREFS_NAME = "sky_patrol_guard_live"
        private const val MOBILE_TEST_SEQ_KEY = "last_mobile_test_seq"

        /**
         * Volatile because lifecycle callbacks on the main thread and stopMonitoring on the IO
         * coroutine both write it, and other callers read it through isRunning().
         */
        @Volatile
        private var isRunning: Boolean = false

        fun isRunning(): Boolean = isRunning

        fun start(context: Context) {
            val intent = Intent(context, GuardAlertService::class.java).setAction(ACTION_START)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Sends ACTION_STOP instead of calling stopService, so the service itself turns off
         * monitoringEnabled in GuardPrefs before it exits.
         */
        fun stop(context: Context) {
            val intent = Intent(context, GuardAlertService::class.java).setAction(ACTION_STOP)
            ContextCompat.startForegroundService(context, intent)
        }
    }

    private data class LatLon(val lat: Double, val lon: Double)
    /**
     * Used for both roles; kind is "pilot" or "drone". ageS is NaN when the server omits age_s.
     */
    private data class PilotPoint(
        val mac: String,
        val lat: Double,
        val lon: Double,
        val ageS: Double,
        val kind: String,
    )
    /**
     * Parsed from the server's "points" object and only copied into the saved snapshot; zone
     * checks never use these circles.
     */
    private data class CoverageCircle(
        val nodeId: String,
        val lat: Double,
        val lon: Double,
        val radiusM: Double,
    )

    /**
     * code 0 means the request failed before any HTTP response was read, and in that case body and
     * setCookies are empty.
     */
    private data class HttpResult(
        val code: Int,
        val body: String,
        val setCookies: List<String>,
    )

    /**
     * SupervisorJob keeps a failing child from cancelling the whole scope. The scope is cancelled
     * only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the single polling loop; onStartCommand checks it so that repeated start intents do
     * not run a second loop.
     */
    private var pollJob: Job? = null

    /**
     * Each inner list is a polygon with at least 3 vertices (parseZones drops smaller ones). An
     * empty list switches processState into info mode, where every pilot is reported.
     */
    private var zones: List<List<LatLon>> = emptyList()
    /**
     * Either blank or a single "sky_patrol_session=value" pair. A blank value makes ensureLoggedIn
     * post the credentials, and any 401 clears it.
     */
    private var sessionCookie: String = ""
    /**
     * Starts at 0 so that the first authenticated pass refreshes zones immediately.
     */
    private var nextZonesRefreshAtMs: Long = 0L
    private var coverageCircles: List<CoverageCircle> = emptyList()
    /**
     * processState overwrites these only when a poll yields a point, so the last known positions
     * survive polls that have none.
     */
    private var latestPilot: PilotPoint? = null
    private var latestDrone: PilotPoint? = null
    /**
     * Wall-clock time at which the pilot was actually observed: poll time minus its reported age.
     */
    private var lastPilotSeenTsMs: Long = 0L
    private var latestInCriticalZone: Boolean = false
    /**
     * Keys are a lowercase MAC or, when the MAC is blank, the formatted coordinates. Values are
     * the time of the last notification in ms. Entries older than an hour are pruned.
     */
    private val lastAlertByTarget = ConcurrentHashMap<String, Long>()
    private val lastInfoByTarget = ConcurrentHashMap<String, Long>()
    /**
     * -1 means "not loaded yet". onCreate replaces it with the stored value, which is 0 when
     * nothing is stored.
     */
    private var lastMobileTestSeqSeen: Long = -1L

    override fun onCreate() {
        super.onCreate()
        // Loaded before any poll, so a test sequence handled before a restart is skipped.
        lastMobileTestSeqSeen = readLastMobileTestSeq()
        createChannels()
    }

    /**
     * Binding is not supported; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action falls through to the start path below.
        when (intent?.action ?: ACTION_START) {
            ACTION_STOP -> {
                // stop() starts the service through startForegroundService, which requires
                // startForeground before the service stops.
                startForeground(STATUS_NOTIFICATION_ID, buildStatusNotification("Monitoring wyłączony."))
                // clearPref = true saves monitoringEnabled = false, so neither the loop nor a
                // later sticky restart resumes polling.
                stopMonitoring(clearPref = true)
                // NOT_STICKY keeps the system from recreating the service after this stop.
                return START_NOT_STICKY
            }
        }

        isRunning = true
        // updateStatus calls startForeground, which meets the foreground requirement for intents
        // delivered by startForegroundService.
        updateStatus("Monitoring uruchamianie...")
        // A loop is launched only when there is no job or the previous one has finished.
        if (pollJob?.isActive != true) {
            pollJob = scope.launch { monitoringLoop() }
        }
        // STICKY lets the system restart the service with a null intent, which the when above
        // treats as a start.
        return START_STICKY
    }

    /**
     * Saves a final snapshot with serviceRunning = false, so anything reading GuardLiveStore sees
     * the stopped state even when the system destroys the service directly.
     */
    override fun onDestroy() {
        isRunning = false
        latestInCriticalZone = false
        persistLiveSnapshot(
            status = "Monitoring wyłączony.",
            pilot = latestPilot,
            drone = latestDrone,
            inCritical = false,
            serviceRunning = false,
            zonesEnabled = zones.isNotEmpty(),
        )
        pollJob?.cancel()
        pollJob = null
        // Cancelling the scope ends every coroutine this instance started; a new instance builds a
        // new scope.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Runs until the scope is cancelled or GuardPrefs reports monitoring off. Each failure branch
     * sleeps before continue so that retries happen at a fixed pace: 3 s for missing config, 4 s
     * after a failed login, 0.9 s after a 401, and 2.5 s after any other non-2xx code, including
     * code 0 from a network failure.
     */
    private suspend fun monitoringLoop() {
        while (scope.isActive) {
            // Prefs are reloaded on every pass, so changes made in the UI apply without restarting
            // the service.
            val cfg = GuardPrefs.load(this)
            if (!cfg.monitoringEnabled) {
                // clearPref = false because the preference is already off.
                stopMonitoring(clearPref = false)
                return
            }

            if (cfg.baseUrl.isBlank() || cfg.username.isBlank() || cfg.password.isBlank()) {
                updateStatus(buildMissingConfigStatus(cfg))
                delay(POLL_MS)
                continue
            }

            // Returns true at once while a cookie is held; only a blank cookie triggers a login
            // request.
            if (!ensureLoggedIn(cfg)) {
                updateStatus("Błąd logowania do serwera.")
                delay(4_000L)
                continue
            }

            val nowMs = System.currentTimeMillis()
            // The next refresh time moves forward even when refreshZones fails, so a failing
            // endpoint is retried after 60 s rather than on every pass.
            if (nowMs >= nextZonesRefreshAtMs) {
                refreshZones(cfg)
                nextZonesRefreshAtMs = nowMs + ZONES_REFRESH_MS
            }

            val stateResult = httpRequest(
                url = cfg.baseUrl + "/api/state",
                method = "GET",
                payload = null,
                cookie = sessionCookie,
            )
            // Clearing the cookie makes the next pass log in again after a short pause.
            if (stateResult.code == 401) {
                sessionCookie = ""
                delay(900L)
                continue
            }
            if (stateResult.code !in 200..299) {
                updateStatus("Błąd połączenia (HTTP ${stateResult.code}).")
                delay(2_500L)
                continue
            }

            // A body that cannot be parsed leaves the latest points unchanged and only replaces
            // the status text; the loop then continues.
            runCatching { processState(JSONObject(stateResult.body)) }
                .onFailure { updateStatus("Błąd danych z serwera.") }

            delay(POLL_MS)
        }
    }

    /**
     * A 401, a non-2xx code or a body that is not a JSON object leaves the previous zones and
     * circles in place. A 401 also clears the cookie, so the next state request leads to a new
     * login.
     */
    private fun refreshZones(cfg: GuardConfig) {
        val result = httpRequest(
            url = cfg.baseUrl + "/api/control-points",
            method = "GET",
            payload = null,
            cookie = sessionCookie,
        )
        if (result.code == 401) {
            sessionCookie = ""
            return
        }
        if (result.code !in 200..299) return
        runCatching {
            val root = JSONObject(result.body)
            // A response without a "zones" array gives an empty list, which turns zone checks off
            // until the next refresh.
            val arr = root.optJSONArray("zones") ?: JSONArray()
            zones = parseZones(arr)
            coverageCircles = parseCoverage(root.optJSONObject("points"))
        }
    }

    /**
     * For each target it extracts pilot and drone points, keeps the freshest of each across
     * targets, and checks whether either point is inside a zone. It then notifies, subject to the
     * per-target cooldowns, and finally updates the latest fields, prunes the cooldown maps and
     * refreshes the status.
     */
    private fun processState(root: JSONObject) {
        // Handled first and independently of the targets, so a test notification appears even when
        // active_targets is empty.
        handleMobileTest(root)
        val targets = root.optJSONArray("active_targets") ?: JSONArray()
        val nowMs = System.currentTimeMillis()

        var inCritical = false
        var bestPilot: PilotPoint? = null
        var bestDrone: PilotPoint? = null

        val hasZones = zones.isNotEmpty()
        for (i in 0 until targets.length()) {
            val item = targets.optJSONObject(i) ?: continue
            val mac = item.optString("mac", "").trim()
            // A missing age gives NaN, which shouldReplacePoint and selectFocusPoint rank below
            // any known age.
            val ageS = item.optDouble("age_s", Double.NaN)
            val pilotObj = item.optJSONObject("pilot")
            val pLat = pilotObj?.optDouble("lat", Double.NaN) ?: Double.NaN
            val pLon = pilotObj?.optDouble("lon", Double.NaN) ?: Double.NaN
            // Both coordinates must be finite; otherwise this target has no point for that role.
            val pilotPoint = if (pLat.isFinite() && pLon.isFinite()) {
                PilotPoint(mac = mac, lat = pLat, lon = pLon, ageS = ageS, kind = "pilot")
            } else {
                null
            }
            // Example: targets with pilot ages 5.0, NaN and 2.0 leave bestPilot as the 2.0 point;
            // the NaN point never replaces the 5.0 one.
            if (pilotPoint != null && shouldReplacePoint(bestPilot, pilotPoint.ageS)) {
                bestPilot = pilotPoint
            }

            val droneObj = item.optJSONObject("drone")
            val dLat = droneObj?.optDouble("lat", Double.NaN) ?: Double.NaN
            val dLon = droneObj?.optDouble("lon", Double.NaN) ?: Double.NaN
            val dronePoint = if (dLat.isFinite() && dLon.isFinite()) {
                PilotPoint(mac = mac, lat = dLat, lon = dLon, ageS = ageS, kind = "drone")
            } else {
                null
            }
            if (dronePoint != null && shouldReplacePoint(bestDrone, dronePoint.ageS)) {
                bestDrone = dronePoint
            }

            // isInsideAnyZone is false when zones is empty, so in zone-less mode every target
            // takes the info branch.
            val pilotInZone = pilotPoint?.let { isInsideAnyZone(it.lat, it.lon) } ?: false
            val droneInZone = dronePoint?.let { isInsideAnyZone(it.lat, it.lon) } ?: false
            val inZone = pilotInZone || droneInZone
            if (!inZone) {
                // Without configured zones every detected pilot is reported as info
                if (!hasZones && pilotPoint != null) {
                    // Example: MAC "AA:BB:CC" becomes key "aa:bb:cc". With a blank MAC the key is
                    // built from the coordinates, such as "52.100000,21.000000", so it changes
                    // whenever the position changes.
                    val key = if (mac.isNotBlank()) mac.lowercase(Locale.ROOT) else "${fmtLatLon(pilotPoint.lat)},${fmtLatLon(pilotPoint.lon)}"
                    val lastInfoAt = lastInfoByTarget[key] ?: 0L
                    // A target not seen before has lastInfoAt 0, so its first sighting always
                    // passes the cooldown.
                    if ((nowMs - lastInfoAt) >= INFO_COOLDOWN_MS) {
                        notifyPilot(pilotPoint, inCritical = false)
                        lastInfoByTarget[key] = nowMs
                    }
                }
                continue
            }

            // Set when any target is inside a zone, and stays set for the rest of this poll.
            inCritical = true
            // The drone's position is shown when the drone itself is inside a zone; otherwise the
            // pilot point, which is the one inside.
            val chosen = when {
                droneInZone -> dronePoint
                else -> pilotPoint ?: dronePoint ?: continue
            }
            // Uses the same key scheme as the info branch but a separate map, so info and alert
            // cooldowns do not block each other.
            val key = if (mac.isNotBlank()) {
                mac.lowercase(Locale.ROOT)
            } else {
                "${fmtLatLon(chosen.lat)},${fmtLatLon(chosen.lon)}"
            }
            val lastAlertAt = lastAlertByTarget[key] ?: 0L
            // Example: an alert posted at t = 0 is skipped on the polls at 3 s, 6 s and so on; the
            // first poll at or after 45 s posts it again.
            if ((nowMs - lastAlertAt) >= ALERT_COOLDOWN_MS) {
                notifyPilot(chosen, inCritical = true)
                lastAlertByTarget[key] = nowMs
            }
        }

        if (bestPilot != null) {
            latestPilot = bestPilot
            // Example: ageS 2.5 records a sighting 2500 ms before now; a NaN or negative age
            // records now itself.
            lastPilotSeenTsMs = nowMs - ageSToMillis(bestPilot.ageS)
        }
        if (bestDrone != null) {
            latestDrone = bestDrone
        }
        // Reflects this poll only, unlike latestPilot and latestDrone, which carry over.
        latestInCriticalZone = inCritical
        // Entries older than one hour are dropped. Both cooldowns are shorter than that, so
        // pruning never shortens a cooldown still in effect.
        pruneMap(lastAlertByTarget, nowMs - (60 * 60_000L))
        pruneMap(lastInfoByTarget, nowMs - (60 * 60_000L))

        // Uses this poll's points and falls back to the last known ones, so the status keeps
        // showing a position between sightings.
        val focus = selectFocusPoint(bestPilot ?: latestPilot, bestDrone ?: latestDrone)
        updateStatus(
            status = buildStatusText(focus, hasZones, inCritical),
            pilot = bestPilot ?: latestPilot,
            drone = bestDrone ?: latestDrone,
            inCritical = inCritical,
            zonesEnabled = hasZones,
        )
    }

    /**
     * The ALARM text shows the coordinates of the focus point. That point is chosen by freshness,
     * not by which target was found inside a zone.
     */
    private fun buildStatusText(focus: PilotPoint?, zonesEnabled: Boolean, inCritical: Boolean): String {
        if (focus == null) {
            return if (zonesEnabled) "Monitoring aktywny. Brak świeżej pozycji celu." else "Monitoring aktywny (bez stref). Brak świeżej pozycji celu."
        }
        val kindLabel = if (focus.kind == "drone") "Dron" else "Pilot"
        if (inCritical) {
            return "ALARM: $kindLabel w strefie krytycznej ${fmtLatLon(focus.lat)}, ${fmtLatLon(focus.lon)}"
        }
        val mode = if (zonesEnabled) "strefy aktywne" else "strefy: brak"
        return "$kindLabel: ${fmtLatLon(focus.lat)}, ${fmtLatLon(focus.lon)} • $mode"
    }

    /**
     * Returns without posting when the notification permission is missing. Otherwise it posts a
     * tap-to-open maps link on the alert or info channel.
     */
    private fun notifyPilot(point: PilotPoint, inCritical: Boolean) {
        if (!canPostNotifications()) return
        val kindLabel = if (point.kind == "drone") "Dron" else "Pilot"
        val title = if (inCritical) {
            "ALARM: $kindLabel w strefie krytycznej"
        } else {
            "Wykryto ${kindLabel.lowercase(Locale.getDefault())}a"
        }
        val macLabel = if (point.mac.isBlank()) "-" else point.mac
        val lat = fmtLatLon(point.lat)
        val lon = fmtLatLon(point.lon)
        val body = "Typ: $kindLabel\nMAC: $macLabel\nPozycja: $lat, $lon"
        val target = "https://maps.google.com/?q=$lat,$lon"
        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(target)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The request code is derived from the MAC, or from the coordinate string when the MAC is
        // blank, and falls in 0 until 200000. Distinct targets therefore keep separate
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the link for the same target.
        val pi = PendingIntent.getActivity(
            this,
            Math.abs((if (point.mac.isBlank()) "$lat$lon" else point.mac).hashCode()) % 200_000,
            mapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val channelId = if (inCritical) ALERT_CHANNEL_ID else INFO_CHANNEL_ID
        // The builder is configured below; setOnlyAlertOnce(false) makes each re-post under the
        // same id sound again once the cooldown allows it.
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText("MAC $macLabel • $lat, $lon")
            .setStyle(NotificationCompat.BigTextStyle().bigText("$body\nNawigacja: $target"))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setPriority(if (inCritical) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(if (inCritical) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(if (inCritical) NotificationCompat.DEFAULT_ALL else NotificationCompat.DEFAULT_LIGHTS)

        // Alerts use ids 40000–49999 and info notifications use 50000–59999, so a repeat for the
        // same target updates its existing notification. Example: id = 40000 + abs(hash) % 10000.
        val idSeed = if (point.mac.isBlank()) "$lat$lon" else point.mac
        val baseId = if (inCritical) 40_000 else 50_000
        val id = baseId + (Math.abs(idSeed.hashCode()) % 10_000)
        NotificationManagerCompat.from(this).notify(id, notification.build())
    }

    /**
     * Shows a server-triggered test once for each new, higher sequence; a seq of 0 or below is
     * ignored. Example: with 7 stored, a seq of 7 is skipped and a seq of 8 notifies and stores 8.
     */
    private fun handleMobileTest(root: JSONObject) {
        val test = root.optJSONObject("mobile_test") ?: return
        val seq = test.optLong("seq", 0L)
        if (seq <= 0L) return
        // Falls back to the stored value while the in-memory field still holds the -1 marker.
        val lastSeen = if (lastMobileTestSeqSeen >= 0L) lastMobileTestSeqSeen else readLastMobileTestSeq()
        if (seq <= lastSeen) return

        // A blank or missing title or message is replaced with a built-in default text.
        val title = test.optString("title", "").trim().ifBlank { "Sky Patrol: test aplikacji mobilnej" }
        val message = test.optString("message", "").trim().ifBlank { "To jest test powiadomienia aplikacji Guard." }
        notifyMobileTest(seq, title, message)
        // The sequence is recorded even when notifyMobileTest returned early for lack of
        // permission, so that test is not retried.
        lastMobileTestSeqSeen = seq
        saveLastMobileTestSeq(seq)
    }

    /**
     * Tapping the notification opens MainActivity. Example: seq 12345 gives request code 61345 and
     * notification id 63345; the 61000–70999 range stays clear of the status id and the alert and
     * info ranges.
     */
    private fun notifyMobileTest(seq: Long, title: String, message: String) {
        if (!canPostNotifications()) return
        val openIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val pi = PendingIntent.getActivity(
            this,
            61_000 + ((seq % 1000L).toInt().coerceAtLeast(0)),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, INFO_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message.take(120))
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
        val id = 61_000 + ((seq % 10000L).toInt().coerceAtLeast(0))
        NotificationManagerCompat.from(this).notify(id, notification.build())
    }

    /**
     * Omitted arguments default to the current latest fields. Each call re-posts the foreground
     * notification and then saves a snapshot.
     */
    private fun updateStatus(
        status: String,
        pilot: PilotPoint? = latestPilot,
        drone: PilotPoint? = latestDrone,
        inCritical: Boolean = latestInCriticalZone,
        zonesEnabled: Boolean = zones.isNotEmpty(),
    ) {
        startForeground(STATUS_NOTIFICATION_ID, buildStatusNotification(status))
        // isRunning is passed as serviceRunning, so snapshots saved during normal polling report
        // the service as running.
        persistLiveSnapshot(status, pilot, drone, inCritical, isRunning, zonesEnabled)
    }

    /**
     * Writes a full snapshot each time, including zones and coverage serialised from the current
     * fields.
     */
    private fun persistLiveSnapshot(
        status: String,
        pilot: PilotPoint?,
        drone: PilotPoint?,
        inCritical: Boolean,
        serviceRunning: Boolean,
        zonesEnabled: Boolean,
    ) {
        GuardLiveStore.save(
            this,
            GuardLiveSnapshot(
                status = status,
                lastPilotMac = pilot?.mac ?: "",
                lastPilotLat = pilot?.lat,
                lastPilotLon = pilot?.lon,
                lastDroneMac = drone?.mac ?: "",
                lastDroneLat = drone?.lat,
                lastDroneLon = drone?.lon,
                lastPilotSeenTsMs = if (pilot != null) lastPilotSeenTsMs else 0L,
                zonesEnabled = zonesEnabled,
                criticalZonesJson = zonesToJson(),
                coveragePointsJson = coverageToJson(),
                inCriticalZone = inCritical,
                serviceRunning = serviceRunning,
                updatedAtMs = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Ongoing, low-priority and alert-once, so frequent status updates replace the text silently.
     * The Stop action sends ACTION_STOP to this service through a fixed request code.
     */
    private fun buildStatusNotification(status: String) = run {
        val stopIntent = Intent(this, GuardAlertService::class.java).setAction(ACTION_STOP)
        val stopPi = PendingIntent.getService(
            this,
            17001,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        NotificationCompat.Builder(this, STATUS_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Sky Patrol Guard")
            .setContentText(status)
            .setStyle(NotificationCompat.BigTextStyle().bigText(status))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, "Stop", stopPi)
            .build()
    }

    /**
     * Runs on every onCreate. Creating a channel that already exists does not reset the importance
     * the user has chosen for it.
     */
    private fun createChannels() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val statusChannel = NotificationChannel(
            STATUS_CHANNEL_ID,
            "Sky Patrol Guard status",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Status działania monitoringu ochrony"
            setShowBadge(false)
        }
        val alertChannel = NotificationChannel(
            ALERT_CHANNEL_ID,
            "Sky Patrol Guard alarmy",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Alarmy krytyczne z pozycją pilota"
            setShowBadge(true)
            enableVibration(true)
        }
        val infoChannel = NotificationChannel(
            INFO_CHANNEL_ID,
            "Sky Patrol Guard info",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Powiadomienia informacyjne o pilocie"
            setShowBadge(true)
        }
        manager.createNotificationChannel(statusChannel)
        manager.createNotificationChannel(alertChannel)
        manager.createNotificationChannel(infoChannel)
    }

    /**
     * Login succeeds only with a 2xx code, a JSON body whose "ok" is true, and a session cookie in
     * the response. Any other outcome leaves the cookie blank, so the loop retries.
     */
    private fun ensureLoggedIn(cfg: GuardConfig): Boolean {
        if (sessionCookie.isNotBlank()) return true

        val payload = JSONObject()
            .put("username", cfg.username)
            .put("password", cfg.password)
            .toString()

        val result = httpRequest(
            url = cfg.baseUrl + "/api/auth/login",
            method = "POST",
            payload = payload,
            cookie = "",
        )
        if (result.code !in 200..299) return false
        val ok = runCatching { JSONObject(result.body).optBoolean("ok", false) }.getOrDefault(false)
        if (!ok) return false

        val cookie = extractSessionCookie(result.setCookies)
        if (cookie.isBlank()) return false
        sessionCookie = cookie
        return true
    }

    /**
     * Takes the first Set-Cookie value for the session name and drops its attributes. Example:
     * "sky_patrol_session=abc; Path=/; HttpOnly" gives "sky_patrol_session=abc"; if none matches,
     * the result is "".
     */
    private fun extractSessionCookie(setCookies: List<String>): String {
        val candidate = setCookies.firstOrNull { it.trim().startsWith("sky_patrol_session=") } ?: return ""
        return candidate.substringBefore(";").trim()
    }

    /**
     * Never lets an Exception escape; failures become code 0 with an empty body. Other Throwables,
     * such as Errors, are rethrown after the connection is closed. Connect and read timeouts are 7
     * s each.
     */
    private fun httpRequest(
        url: String,
        method: String,
        payload: String?,
        cookie: String,
    ): HttpResult {
        var openedConnection: HttpURLConnection? = null
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            openedConnection = connection
            connection.apply {
                requestMethod = method
                connectTimeout = 7000
                readTimeout = 7000
                doInput = true
                useCaches = false
                setRequestProperty("Accept", "application/json")
                if (cookie.isNotBlank()) {
                    setRequestProperty("Cookie", cookie)
                }
            }

            // A body is written only for a non-blank payload, so GET requests send none.
            if (!payload.isNullOrBlank()) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(payload)
                }
            }

            // Reading responseCode sends the request and waits for the status line.
            val code = connection.responseCode
            val body = readBody(connection)
            // HttpURLConnection stores the status line under a null key, which is removed before
            // names are compared case-insensitively. The values of all Set-Cookie headers are
            // combined into one list.
            val setCookies = connection.headerFields
                .filterKeys { key -> key != null }
                .filterKeys { key -> key.equals("Set-Cookie", ignoreCase = true) }
                .values
                .flatMap { it.orEmpty() }
            connection.disconnect()
            HttpResult(code = code, body = body, setCookies = setCookies)
        } catch (_: Exception) {
            openedConnection?.disconnect()
            HttpResult(code = 0, body = "", setCookies = emptyList())
        } catch (t: Throwable) {
            openedConnection?.disconnect()
            throw t
        }
    }

    /**
     * Reads the error stream for non-2xx codes, so an error body still reaches the caller. A
     * missing stream or a failed read gives "".
     */
    private fun readBody(conn: HttpURLConnection): String {
        val stream: InputStream? = try {
            if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        } catch (_: Exception) {
            conn.errorStream
        }
        if (stream == null) return ""
        return runCatching { BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() } }.getOrDefault("")
    }

    /**
     * Invalid vertices are skipped, and polygons left with fewer than 3 valid vertices are
     * dropped. Example: 4 points with one non-numeric lat keep 3 and the zone survives.
     */
    private fun parseZones(arr: JSONArray): List<List<LatLon>> {
        val out = mutableListOf<List<LatLon>>()
        for (z in 0 until arr.length()) {
            val zone = arr.optJSONObject(z) ?: continue
            val pts = zone.optJSONArray("points") ?: continue
            val polygon = mutableListOf<LatLon>()
            for (p in 0 until pts.length()) {
                val pt = pts.optJSONObject(p) ?: continue
                val lat = pt.optDouble("lat", Double.NaN)
                val lon = pt.optDouble("lon", Double.NaN)
                if (lat.isFinite() && lon.isFinite()) {
                    polygon += LatLon(lat, lon)
                }
            }
            if (polygon.size >= 3) {
                out += polygon
            }
        }
        return out
    }

    /**
     * The object is keyed by node id. An entry is kept only with finite lat and lon and a
     * positive, finite radius_m.
     */
    private fun parseCoverage(pointsObj: JSONObject?): List<CoverageCircle> {
        if (pointsObj == null) return emptyList()
        val out = mutableListOf<CoverageCircle>()
        val keys = pointsObj.keys()
        while (keys.hasNext()) {
            val nodeId = keys.next()
            val point = pointsObj.optJSONObject(nodeId) ?: continue
            val lat = point.optDouble("lat", Double.NaN)
            val lon = point.optDouble("lon", Double.NaN)
            if (!lat.isFinite() || !lon.isFinite()) continue
            val radius = point.optDouble("radius_m", Double.NaN)
            if (!radius.isFinite() || radius <= 0.0) continue
            out += CoverageCircle(nodeId = nodeId, lat = lat, lon = lon, radiusM = radius)
        }
        return out
    }

    /**
     * A point counts as inside if it lies in at least one polygon; with no zones the result is
     * false.
     */
    private fun isInsideAnyZone(lat: Double, lon: Double): Boolean {
        return zones.any { polygon -> isPointInPolygon(lat, lon, polygon) }
    }

    // Ray casting; the tiny epsilon avoids division by zero on horizontal edges
    private fun isPointInPolygon(lat: Double, lon: Double, polygon: List<LatLon>): Boolean {
        if (polygon.size < 3) return false
        // Longitude is x and latitude is y. Edges are visited as (j, i) pairs with j starting at
        // the last vertex, so the closing edge is included. Each edge that straddles the point's
        // latitude to the east of it flips inside. Example: for the unit square and the point
        // (0.5, 0.5), only the edge at lon 1 counts, giving one flip and true.
        var inside = false
        var j = polygon.lastIndex
        for (i in polygon.indices) {
            val xi = polygon[i].lon
            val yi = polygon[i].lat
            val xj = polygon[j].lon
            val yj = polygon[j].lat
            val intersects = ((yi > lat) != (yj > lat)) &&
                (lon < (xj - xi) * (lat - yi) / ((yj - yi) + 1e-12) + xi)
            if (intersects) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Six decimals with Locale.US always use '.' as the decimal separator, in status text,
     * cooldown keys and map links alike. Example: 52.1 becomes "52.100000".
     */
    private fun fmtLatLon(v: Double): String = String.format(Locale.US, "%.6f", v)

    /**
     * Emits an array of arrays of {lat, lon}, flatter than the server's zone objects with
     * "points".
     */
    private fun zonesToJson(): String {
        val zonesArr = JSONArray()
        for (zone in zones) {
            val ptsArr = JSONArray()
            for (point in zone) {
                ptsArr.put(
                    JSONObject()
                        .put("lat", point.lat)
                        .put("lon", point.lon)
                )
            }
            zonesArr.put(ptsArr)
        }
        return zonesArr.toString()
    }

    private fun coverageToJson(): String {
        val arr = JSONArray()
        for (circle in coverageCircles) {
            arr.put(
                JSONObject()
                    .put("node_id", circle.nodeId)
                    .put("lat", circle.lat)
                    .put("lon", circle.lon)
                    .put("radius_m", circle.radiusM)
            )
        }
        return arr.toString()
    }

    /**
     * Non-finite or negative ages give 0; otherwise the value is capped at one day. Example: 1.5
     * gives 1500, and 200000 gives 86400000.
     */
    private fun ageSToMillis(ageS: Double): Long {
        if (!ageS.isFinite() || ageS < 0.0) return 0L
        return (ageS * 1000.0).toLong().coerceAtMost(1000L * 60L * 60L * 24L)
    }

    /**
     * A point with a known age beats one with a NaN age. Between two known ages the smaller wins,
     * and ties go to the pilot.
     */
    private fun selectFocusPoint(pilot: PilotPoint?, drone: PilotPoint?): PilotPoint? {
        if (pilot == null) return drone
        if (drone == null) return pilot
        if (pilot.ageS.isNaN()) return drone
        if (drone.ageS.isNaN()) return pilot
        return if (pilot.ageS <= drone.ageS) pilot else drone
    }

    /**
     * The first candidate is always accepted. A NaN candidate never replaces an existing point,
     * and a known age replaces a NaN current. Example: current NaN and candidate 10.0 give true.
     */
    private fun shouldReplacePoint(current: PilotPoint?, candidateAgeS: Double): Boolean {
        if (current == null) return true
        if (candidateAgeS.isNaN()) return false
        return current.ageS.isNaN() || candidateAgeS < current.ageS
    }

    /**
     * Lists only the blank fields in order; the generic text is returned only when nothing is
     * missing.
     */
    private fun buildMissingConfigStatus(cfg: GuardConfig): String {
        val missing = mutableListOf<String>()
        if (cfg.baseUrl.isBlank()) missing += "URL"
        if (cfg.username.isBlank()) missing += "login"
        if (cfg.password.isBlank()) missing += "hasło"
        if (missing.isEmpty()) return "Uzupełnij konfigurację."
        return "Uzupełnij: ${missing.joinToString(", ")}."
    }

    /**
     * Removing through the entry iterator is supported by ConcurrentHashMap while iterating.
     */
    private fun pruneMap(map: ConcurrentHashMap<String, Long>, olderThanMs: Long) {
        val iterator = map.entries.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().value < olderThanMs) {
                iterator.remove()
            }
        }
    }

    /**
     * POST_NOTIFICATIONS became a runtime permission in API 33; below that level, posting is
     * treated as allowed.
     */
    private fun canPostNotifications(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun readLastMobileTestSeq(): Long {
        val prefs = getSharedPreferences(
            MOBILE_TEST_PREFS_NAME,
            MODE_PRIVATE,
        )
        // A default of 0 means any positive sequence counts as new on first use.
        return prefs.getLong(MOBILE_TEST_SEQ_KEY, 0L)
    }

    private fun saveLastMobileTestSeq(seq: Long) {
        getSharedPreferences(
            MOBILE_TEST_PREFS_NAME,
            MODE_PRIVATE,
        ).edit()
            .putLong(MOBILE_TEST_SEQ_KEY, seq)
            .apply()
    }

    /**
     * Called from onStartCommand on the main thread or from the loop on the IO coroutine. When the
     * loop calls it, cancelling pollJob cancels the loop itself, which then returns. stopSelf
     * leads to onDestroy, which saves a stopped snapshot once more.
     */
    private fun stopMonitoring(clearPref: Boolean) {
        if (clearPref) {
            val cfg = GuardPrefs.load(this)
            GuardPrefs.save(this, cfg.copy(monitoringEnabled = false))
        }
        isRunning = false
        latestInCriticalZone = false
        pollJob?.cancel()
        pollJob = null
        persistLiveSnapshot(
            status = "Monitoring wyłączony.",
            pilot = latestPilot,
            drone = latestDrone,
            inCritical = false,
            serviceRunning = false,
            zonesEnabled = zones.isNotEmpty(),
        )
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
