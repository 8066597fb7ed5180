/*
 * Drives MainActivity under Robolectric and checks what it shows. The dashboard texts are built
 * from a saved GuardLiveSnapshot, the map WebView loads guard_map.html and gets its data through
 * window.__skyUpdate, the phone's GPS position appears on both, and Bluetooth reception starts
 * once its permissions are granted. The WebView's page-finished callback and the permission result
 * are fired by hand, and the main looper is run where location updates must be delivered.
 */
package com.melvanix.android

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun dashboardShowsLiveSnapshot() {
        // The snapshot is stored before the activity is built, so it is already there when setup()
        // creates, starts and resumes the activity.
        GuardLiveStore.save(
            RuntimeEnvironment.getApplication(),
            GuardLiveSnapshot(
                status = "Pilot: 52.100000, 21.000000 • strefy aktywne",
                lastPilotLat = 52.1,
                lastPilotLon = 21.0,
                zonesEnabled = true,
                criticalZonesJson = "[[{\"lat\":1,\"lon\":1}]]",
                inCriticalZone = true,
                serviceRunning = true,
                updatedAtMs = 1_000L,
            ),
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("Monitoring: aktywny", text(R.id.txtServiceBadge))
        assertEquals("ALARM krytyczny", text(R.id.txtZoneBadge))
        assertEquals("Pilot: 52.100000, 21.000000 • strefy aktywne", text(R.id.txtMonitorStatus))
        assertTrue(text(R.id.txtLiveUpdated).startsWith("Ostatnia aktualizacja: "))
        // Strefy counts 1 because criticalZonesJson holds a single list of points, and the pilot
        // position is printed to six decimals.
        assertTrue(text(R.id.txtMapMeta).startsWith("Strefy 1 | Zasiegi 0 | Pilot 52.100000, 21.000000"))
    }

    @Test
    fun mapPageGetsPayloadAfterLoad() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.mapWebView)
        assertEquals("file:///android_asset/guard_map.html", shadowOf(webView).lastLoadedUrl)
        // The page load that Robolectric's WebView does not run itself.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("window.__skyUpdate({"))
    }

    @Test
    fun phonePositionShowsOnDashboardAndMap() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.mapWebView)
        // The page is marked loaded before the location is simulated, and the script evaluated
        // afterwards is expected to carry the phone's coordinates.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.2297; longitude = 21.0122 })
        // Location callbacks are delivered on the main looper, so it is idled before the views and
        // the last script are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<TextView>(R.id.txtMapMeta).text.endsWith("Telefon 52.229700, 21.012200"))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"deviceLat\":52.2297,\"deviceLon\":21.0122"))
    }

    @Test
    fun bluetoothGrantStartsBle() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        // With notifications and fine location granted beforehand, the request made at launch is
        // expected to hold only the two Bluetooth permissions, in this order.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        try {
            // Both results are 0, PackageManager.PERMISSION_GRANTED. The grant is expected to
            // start the shared runtime, so snapshotOrNull is not null and lists a ble:auto
            // receiver without a missing-permission error; resetRuntime then stops it for later
            // tests.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
            val ble = SkyPatrolRuntime.snapshotOrNull()!!.getJSONArray("receivers").toString()
            assertTrue(ble, ble.contains("\"ble:auto\"") && !ble.contains("ble_permission_missing"))
        } finally {
            resetRuntime()
        }
    }
}
