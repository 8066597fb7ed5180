/*
 * Handles system broadcasts. After boot or an app update it only starts the runtime. When a
 * Bluetooth headset or A2DP device reports a completed connection and looks like a car, it starts
 * the runtime, posts a tappable notification and tries to open MainActivity. The car check tries
 * the permission state first, then the device class, then whole-word hints in the device name. All
 * other actions are ignored.
 */
package com.melvanix.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Locale

class DriveModeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action ends handling with no effect.
        val safeIntent = intent ?: return
        val action = safeIntent.action ?: return
        val appContext = context.applicationContext
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                SkyPatrolRuntime.ensureStarted(appContext)
            }

            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED,
            BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                // A missing extra reads as STATE_DISCONNECTED, so it is ignored.
                val state = safeIntent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                // Connecting and disconnecting states end handling here, so only a completed
                // connection goes on.
                if (state != BluetoothProfile.STATE_CONNECTED) {
                    return
                }
                if (!isLikelyCarConnection(appContext, safeIntent)) {
                    return
                }
                // The runtime is started before any UI, so it runs even when the notification or
                // activity launch is skipped.
                SkyPatrolRuntime.ensureStarted(appContext)
                showReadyNotification(appContext)
                launchUi(appContext)
            }

            else -> Unit
        }
    }

    private fun isLikelyCarConnection(context: Context, intent: Intent): Boolean {
        val device = readBtDevice(intent) ?: return false
        // Before Android 12 there is no runtime BLUETOOTH_CONNECT permission, so the check passes.
        val hasConnectPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        // Without permission to inspect the device, assume it is a car.
        if (!hasConnectPermission) {
            return true
        }
        // A null class gives a null device class, which never equals the car audio constant, so
        // the name check decides.
        val deviceClass = device.bluetoothClass?.deviceClass
        if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
            return true
        }
        // Lowercasing with Locale.US keeps matching independent of the device language. A missing
        // name becomes empty and returns false.
        val name = device.name.orEmpty().lowercase(Locale.US)
        if (name.isBlank()) {
            return false
        }
        // The lookarounds only forbid letters on either side, so digits, spaces and punctuation
        // count as boundaries. For example, "my car 2" and "auto-link" match, while "carplay" does
        // not. Multi-word hints need exactly one space.
        return CAR_NAME_HINTS.any { hint -> Regex("(?<!\\p{L})${Regex.escape(hint)}(?!\\p{L})").containsMatchIn(name) }
    }

    private fun readBtDevice(intent: Intent): BluetoothDevice? {
        // Android 13 added the type-safe overload. Older versions use the untyped call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
    }

    private fun showReadyNotification(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. Without it, no
        // notification is posted, but launchUi still runs afterwards.
        val canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!canNotify) {
            return
        }
        // On Android 8 and later, a notification posted to a channel that does not exist is not
        // shown, so the channel is created first.
        createChannel(context)
        val openIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from a non-activity context.
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking
            // another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with UPDATE_CURRENT replaces any earlier pending intent for the same
        // activity intent.
        val piFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            piFlags
        )

        val notification: Notification = NotificationCompat.Builder(context, DRIVE_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Sky Patrol")
            .setContentText("Tryb samochodowy aktywny. Dotknij, aby otworzyć panel.")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(contentPendingIntent)
            .build()

        // Because the id is fixed, repeated connections replace the one notification rather than
        // adding more.
        manager.notify(DRIVE_NOTIFICATION_ID, notification)
    }

    private fun launchUi(context: Context) {
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Any exception from starting the activity is swallowed, so the receiver does not crash.
        runCatching { context.startActivity(openIntent) }
    }

    private fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, including any settings the user changed.
        if (manager.getNotificationChannel(DRIVE_CHANNEL_ID) != null) {
            return
        }
        manager.createNotificationChannel(
            NotificationChannel(
                DRIVE_CHANNEL_ID,
                "Sky Patrol Drive",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Powiadomienia trybu samochodowego"
            }
        )
    }

    /**
     * The fixed channel id and notification id tie all drive notifications to one channel and one
     * slot.
     */
    companion object {
        private const val DRIVE_CHANNEL_ID = "sky_patrol_drive"
        private const val DRIVE_NOTIFICATION_ID = 22005
        /**
         * Matched as whole words, so "audi" does not match "audio". Every entry must stay
         * lowercase.
         */
        private val CAR_NAME_HINTS = listOf(
            "car",
            "auto",
            "android auto",
            "jaecoo",
            "audi",
            "bmw",
            "mercedes",
            "skoda",
            "toyota",
            "honda",
            "kia",
            "hyundai",
            "ford",
            "nissan",
            "renault",
            "peugeot",
            "citroen",
            "seat",
            "volvo",
            "mazda",
            "lexus",
            "tesla",
            "land rover",
            "jaguar",
        )
    }
}
