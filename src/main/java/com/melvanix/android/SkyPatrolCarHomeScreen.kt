/*
 * Renders the car dashboard from the runtime's JSON snapshot. It shows an alarm row from the last
 * recognised event, a mobile-link row from online receivers and an active-target row, with actions
 * to refresh, navigate to a pilot or drone position, and mute the alarm. While the screen is
 * started, a main-looper runnable calls invalidate every two seconds, and each invalidate makes
 * the host ask onGetTemplate for a fresh template. The only state kept across rebuilds is the mute
 * deadline, which is measured on the snapshot's server clock rather than the device clock.
 */
package com.melvanix.android

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class SkyPatrolCarHomeScreen(carContext: CarContext) : Screen(carContext) {
    /**
     * Bound to the main looper because Screen.invalidate must run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Server-clock deadline for muting. Zero means never muted, and onGetTemplate also requires
     * serverTs >= 0.1 before treating the alarm as muted.
     */
    private var muteAlarmUntilTs: Double = 0.0
    /**
     * Re-posts itself after each invalidate, so the refresh loop keeps going until onStop removes
     * it.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            invalidate()
            handler.postDelayed(this, CAR_REFRESH_MS)
        }
    }
    /**
     * Refreshing runs only between start and stop. The post in onStart triggers an immediate
     * invalidate, then repeats every CAR_REFRESH_MS.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            handler.post(refreshRunnable)
        }

        override fun onStop(owner: LifecycleOwner) {
            handler.removeCallbacks(refreshRunnable)
        }
    }

    init {
        lifecycle.addObserver(lifecycleObserver)
    }

    override fun onGetTemplate(): Template {
        val snapshot = SkyPatrolRuntime.snapshotOrNull()
        if (snapshot == null) {
            return MessageTemplate.Builder("Uruchamiam moduł monitorowania...")
                .setTitle("Fly Lab Sky Patrol")
                .setHeaderAction(Action.APP_ICON)
                .build()
        }

        // Missing arrays become empty. The screen then shows zero targets, no alarm and no mobile
        // link instead of failing.
        val activeTargets = snapshot.optJSONArray("active_targets") ?: JSONArray()
        val receivers = snapshot.optJSONArray("receivers") ?: JSONArray()
        val events = snapshot.optJSONArray("events") ?: JSONArray()
        // A missing server_ts becomes 0, which makes findLastAlarm return null and disables
        // muting.
        val serverTs = snapshot.optDouble("server_ts", 0.0)
        val navPoint = pickNavPoint(activeTargets)
        val lastAlarm = findLastAlarm(events, serverTs)
        // The mute covers any alarm until the deadline, not one event. For example, muting at
        // serverTs 1000 sets the deadline to 1030, so a new alarm at 1010 still shows as muted
        // with 20s remaining.
        val alarmMuted = lastAlarm != null && serverTs >= 0.1 && serverTs <= muteAlarmUntilTs
        val mobileLink = detectMobileLink(receivers)

        val paneBuilder = Pane.Builder()
            .addRow(
                Row.Builder()
                    .setTitle(
                        when {
                            lastAlarm == null -> "CZUWANIE"
                            alarmMuted -> "ALARM WYCISZONY"
                            else -> "ALARM: WYKRYTO CEL"
                        }
                    )
                    .addText(
                        when {
                            lastAlarm == null -> "Brak nowych alarmów"
                            alarmMuted -> "Pozostało ${formatAge((muteAlarmUntilTs - serverTs).coerceAtLeast(0.0))}"
                            else -> "${lastAlarm.label} • ${formatAge(lastAlarm.ageS)} temu"
                        }
                    )
                    .build()
            )
            .addRow(
                Row.Builder()
                    .setTitle(if (mobileLink.connected) "URZĄDZENIE MOBILNE: POŁĄCZONE" else "URZĄDZENIE MOBILNE: BRAK POŁĄCZENIA")
                    .addText(if (mobileLink.connected) "Transport: ${mobileLink.transportLabel}" else "Połącz płytkę przez Bluetooth lub USB")
                    .build()
            )

        // Both branches show the same target count and differ only in whether a navigable position
        // exists.
        if (navPoint != null) {
            paneBuilder.addRow(
                Row.Builder()
                    .setTitle("Cele aktywne: ${activeTargets.length()}")
                    .addText("Pilot gotowy do nawigacji")
                    .build()
            )
        } else {
            paneBuilder.addRow(
                Row.Builder()
                    .setTitle("Cele aktywne: ${activeTargets.length()}")
                    .addText("Brak pozycji pilota")
                    .build()
            )
        }

        // Refresh calls invalidate at once instead of waiting for the next two-second tick.
        val strip = ActionStrip.Builder()
            .addAction(
                Action.Builder()
                    .setTitle("Odśwież")
                    .setOnClickListener { invalidate() }
                    .build()
            )
        // The navigation action exists only when some target has coordinates.
        // A pane template allows one titled action in its strip, so the other two go on the pane.
        if (navPoint != null) {
            paneBuilder.addAction(
                Action.Builder()
                    .setTitle("Prowadź do pilota")
                    .setOnClickListener { startNavigation(navPoint) }
                    .build()
            )
        }
        if (lastAlarm != null) {
            paneBuilder.addAction(
                Action.Builder()
                    .setTitle("Wycisz 30s")
                    .setOnClickListener {
                        // serverTs here is the value captured when this template was built. The
                        // deadline is 30 s after that snapshot's time, not after the moment of the
                        // tap.
                        muteAlarmUntilTs = serverTs + 30.0
                        invalidate()
                    }
                    .build()
            )
        }

        return PaneTemplate.Builder(paneBuilder.build())
            .setTitle("Fly Lab Sky Patrol")
            .setHeaderAction(Action.APP_ICON)
            .setActionStrip(strip.build())
            .build()
    }

    /**
     * Walks events from the last index backward and returns the first recognised kind with its
     * age. Other kinds are skipped, and null comes back when nothing matches.
     */
    private fun findLastAlarm(events: JSONArray, serverTs: Double): AlarmInfo? {
        for (index in events.length() - 1 downTo 0) {
            val event = events.optJSONObject(index) ?: continue
            val kind = event.optString("kind")
            val eventTs = event.optDouble("ts", 0.0)
            // Events without a positive timestamp are ignored. A non-positive server time skips
            // every event.
            if (eventTs <= 0.0 || serverTs <= 0.0) {
                continue
            }
            // Clamped so an event stamped ahead of the server clock reports age 0 instead of a
            // negative value.
            val age = (serverTs - eventTs).coerceAtLeast(0.0)
            val label = when (kind) {
                "pilot_pos", "drone_pos", "operator_id", "basic_id" -> "Detekcja A"
                "unknown_presence" -> "Detekcja B/C"
                else -> null
            }
            if (label != null) {
                return AlarmInfo(label, age)
            }
        }
        return null
    }

    /**
     * Builds a geo URI with the coordinates repeated as a query and the URI-encoded label in
     * parentheses, then asks the host to navigate there.
     */
    private fun startNavigation(navPoint: NavPoint) {
        val encodedLabel = Uri.encode(navPoint.label)
        val uri = Uri.parse("geo:${navPoint.lat},${navPoint.lon}?q=${navPoint.lat},${navPoint.lon}($encodedLabel)")
        val intent = Intent(CarContext.ACTION_NAVIGATE, uri)
        // Any exception from startCarApp is discarded, so the tap leaves the screen unchanged.
        runCatching { carContext.startCarApp(intent) }
    }

    /**
     * Only receivers whose status is exactly "online" count. A lowercased BLE port containing one
     * of three name fragments returns Bluetooth at once. Otherwise the last online receiver
     * decides the label: an online usb:0 followed by an online ble:x gives Bluetooth, and the
     * reverse order gives USB.
     */
    private fun detectMobileLink(receivers: JSONArray): MobileLink {
        var hasConnected = false
        var transport = ""
        for (index in 0 until receivers.length()) {
            val row = receivers.optJSONObject(index) ?: continue
            if (row.optString("status") != "online") {
                continue
            }
            val portRaw = row.optString("port").lowercase(Locale.US)
            if (portRaw.startsWith("ble:")) {
                val friendly = portRaw.contains("tx5") || portRaw.contains("skypatrol") || portRaw.contains("droneid")
                if (friendly) {
                    return MobileLink(connected = true, transportLabel = "Bluetooth")
                }
                hasConnected = true
                transport = "Bluetooth"
            } else if (portRaw.startsWith("usb:")) {
                hasConnected = true
                transport = "USB"
            } else {
                hasConnected = true
                transport = "ONLINE"
            }
        }
        return if (hasConnected) MobileLink(connected = true, transportLabel = transport) else MobileLink(false, "")
    }

    /**
     * A pilot position always wins over a drone position, whatever their ages. Within each kind,
     * the smallest age_s wins, and a tie keeps the earlier target because the comparison is
     * strict.
     */
    private fun pickNavPoint(targets: JSONArray): NavPoint? {
        var bestPilot: NavPoint? = null
        var bestDrone: NavPoint? = null
        var bestPilotAge = Double.MAX_VALUE
        var bestDroneAge = Double.MAX_VALUE

        for (index in 0 until targets.length()) {
            val target = targets.optJSONObject(index) ?: continue
            // A missing age_s becomes MAX_VALUE, which can never be below the starting best, so
            // such targets are never chosen.
            val age = target.optDouble("age_s", Double.MAX_VALUE)
            val pilot = target.optJSONObject("pilot")
            val drone = target.optJSONObject("drone")
            if (pilot != null && pilot.has("lat") && pilot.has("lon")) {
                // Non-numeric coordinates read as NaN and are rejected below.
                val lat = pilot.optDouble("lat", Double.NaN)
                val lon = pilot.optDouble("lon", Double.NaN)
                if (!lat.isNaN() && !lon.isNaN() && age < bestPilotAge) {
                    bestPilot = NavPoint(lat, lon, "Pilot")
                    bestPilotAge = age
                }
            }
            if (drone != null && drone.has("lat") && drone.has("lon")) {
                val lat = drone.optDouble("lat", Double.NaN)
                val lon = drone.optDouble("lon", Double.NaN)
                if (!lat.isNaN() && !lon.isNaN() && age < bestDroneAge) {
                    bestDrone = NavPoint(lat, lon, "Dron")
                    bestDroneAge = age
                }
            }
        }
        return bestPilot ?: bestDrone
    }

    /**
     * Rounds to whole seconds and shows at most two units. For example, 3725 s gives 62 minutes,
     * then 1 hour with 2 minutes left, so the result is "1h 2m". 90000 s gives 25 hours and
     * therefore "1d 1h".
     */
    private fun formatAge(seconds: Double): String {
        // Negative inputs display as 0s.
        val total = seconds.roundToInt().coerceAtLeast(0)
        if (total < 60) {
            return "${total}s"
        }
        val minutes = total / 60
        if (minutes < 60) {
            return "${minutes}m"
        }
        val hours = minutes / 60
        val rem = minutes % 60
        if (hours < 24) {
            return "${hours}h ${rem}m"
        }
        val days = hours / 24
        val hrem = hours % 24
        return "${days}d ${hrem}h"
    }

    /**
     * transportLabel is empty whenever connected is false.
     */
    private data class MobileLink(
        val connected: Boolean,
        val transportLabel: String,
    )

    /**
     * label is "Pilot" or "Dron" and appears in the navigation query.
     */
    private data class NavPoint(
        val lat: Double,
        val lon: Double,
        val label: String,
    )

    /**
     * ageS is in seconds on the server clock and is never negative.
     */
    private data class AlarmInfo(
        val label: String,
        val ageS: Double,
    )
}

/**
 * Two-second interval between automatic template refreshes.
 */
private const val CAR_REFRESH_MS = 2_000L
