/*
 * Checks the app's broadcast receivers under Robolectric. A boot broadcast must bring up the
 * runtime with its session log, USB receiver and local HTTP API. An audio connection must start
 * drive mode only for a device with the right Bluetooth class.
 */
package com.melvanix.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriveModeReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The second test asserts there is no runtime snapshot before its car-like connection, so
     * nothing started by another test may outlive it.
     */
    @After
    fun tearDown() = resetRuntime()

    @Test
    fun bootStartsRuntimeWithSessionLogAndUsbReceiver() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor("usb:auto disconnected") {
            // Matches the serialized JSON text, so it depends on "status":"disconnected" directly
            // following the "usb:auto" value.
            SkyPatrolRuntime.snapshotOrNull()?.optJSONArray("receivers")?.toString()?.contains("\"usb:auto\",\"status\":\"disconnected\"") == true
        }
        val log = File(SkyPatrolRuntime.snapshotOrNull()!!.getString("log_file"))
        // The name must be fly_patrol_, then eight digits, an underscore, six digits and .jsonl.
        assertTrue(log.name, log.name.matches(Regex("fly_patrol_\\d{8}_\\d{6}\\.jsonl")))
        assertTrue(log.readText().contains("signature_db_status"))
        // The app's local HTTP state endpoint must answer 200 once the runtime is up.
        assertEquals(200, (java.net.URL("http://127.0.0.1:8787/api/state").openConnection() as java.net.HttpURLConnection).responseCode)
    }

    @Test
    fun carLikeAudioConnectionStartsDriveMode() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)
        connectAudio("Headphones", null)
        connectAudio("Bluetooth Audio", null)
        // Neither "Headphones" nor "Bluetooth Audio", both sent without a device class, may start
        // the runtime or an activity.
        assertNull(SkyPatrolRuntime.snapshotOrNull())
        assertNull(shadowOf(app).nextStartedActivity)

        connectAudio("Headunit", 1056)
        assertTrue(SkyPatrolRuntime.snapshotOrNull() != null)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        val n = app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification
        assertEquals("Sky Patrol", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tryb samochodowy aktywny. Dotknij, aby otworzyć panel.", n.extras.getString(Notification.EXTRA_TEXT))
    }

    private fun connectAudio(name: String, deviceClass: Int?) {
        // The last address digit is the name length mod 10: "Headphones" gives 0, "Bluetooth
        // Audio" 5 and "Headunit" 8, so each name is a separate device.
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("02:00:00:00:00:0" + name.length % 10)
        shadowOf(device).setName(name)
        deviceClass?.let { shadowOf(device).setBluetoothClass(BluetoothClass(it)) }
        app.sendBroadcast(
            Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).setPackage(app.packageName)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device),
        )
        // Robolectric delivers broadcasts on the main looper, so it is idled before the caller's
        // assertions.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
    }
}
