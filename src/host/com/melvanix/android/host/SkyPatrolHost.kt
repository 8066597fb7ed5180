/*
 * Runs the app inside Robolectric as an interactive program. main turns its arguments into system
 * properties and runs the single JUnit method, which grants permissions, sets up the optional
 * devices, boots the app and launches MainActivity. A loop then takes typed commands from a stdin
 * thread and calls pump() on every pass. pump() advances the main looper, brings up the services
 * and activities the app asked for, ticks the BLE and car helpers, and prints changes to the
 * dashboard, map and notifications. When the time limit passes or "quit" is typed, the dashboard
 * is drawn into a PNG.
 */
package com.melvanix.android.host

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.melvanix.android.MainActivity
import com.melvanix.android.R
import java.io.File
import java.time.Duration
import java.util.IdentityHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's host here, not a test: it runs Sky Patrol in Robolectric and does only the host's part
 * (permissions, BOOT_COMPLETED, launching MainActivity and the services it starts, the device and
 * car host stand-ins), pumps the main looper and prints what the screens and notifications show.
 * Settings are `key=value` arguments (see README); typed lines stand for the user's taps.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostUsbManager::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SkyPatrolHost {
    private val app get() = RuntimeEnvironment.getApplication()
    private val typed = LinkedBlockingQueue<String>()
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var activity: ActivityController<MainActivity>? = null
    /**
     * Keyed by object identity, so each posted Notification instance is looked at once. A rebuilt
     * notification is a new key even when its text is the same.
     */
    private val printed = IdentityHashMap<Notification, Unit>()
    /**
     * Last printed text per notification id, used to hold back ongoing notifications that are
     * reposted unchanged.
     */
    private val lastNotification = mutableMapOf<Int, String>()
    private var lastDashboard = ""
    /**
     * Starts as null, so nothing is printed while the map has evaluated no script.
     */
    private var lastMap: String? = null
    private var ble: BlePeripheral? = null
    private var car: CarHost? = null

    @Test
    fun run() {
        val permissions = mutableListOf(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET,
        )
        // With noble set, the Bluetooth scan and connect permissions stay ungranted.
        if (setting("noble") == null) permissions += listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app).grantPermissions(*permissions.toTypedArray())
        setting("usb")?.let { UsbBoard(app, File(it)).attach() }
        ble = setting("ble")?.let { BlePeripheral(app, File(it)).apply { power() } }
        // Expects "lat,lon"; for example, "52.23, 21.01" gives [52.23, 21.01]. The GPS and network
        // providers are enabled only when this value is given.
        val location = setting("location")?.split(",")?.map { it.trim().toDouble() }
        val lm = app.getSystemService(LocationManager::class.java)
        if (location != null) {
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        }

        println("[host] BOOT_COMPLETED")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Running the looper and starting queued services here lets the boot receiver's work
        // happen before MainActivity exists.
        pump()
        println("[host] launching MainActivity")
        launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN))
        if (location != null) {
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = location[0]
                longitude = location[1]
                time = System.currentTimeMillis()
            })
        }
        if (setting("car") != null) car = CarHost(app)
        // A daemon thread, so a blocked read of stdin does not keep the process alive after the
        // run ends.
        thread(name = "host-stdin", isDaemon = true) { System.`in`.bufferedReader().forEachLine { typed.put(it.trim()) } }

        val seconds = setting("seconds")?.toLong() ?: 0L
        // For example, seconds=30 ends the loop 30 000 ms after this line; no value, or 0, runs
        // until quit.
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        println("[host] running" + if (seconds > 0) " for $seconds s" else " until 'quit'")
        while (System.currentTimeMillis() < end) {
            // Waiting at most 100 ms means pump() runs at least every 100 ms, whether or not
            // anything was typed.
            val line = typed.poll(100, TimeUnit.MILLISECONDS)
            if (line != null && !type(line)) break
            pump()
        }
        // Also reached after quit; the default path is target/dashboard.png.
        writePng(File(setting("png") ?: "target/dashboard.png"))
    }

    /** One typed line; false ends the run. */
    private fun type(line: String): Boolean {
        // Splits at the first space only, so "car Stop monitoring" gives command "car" with arg
        // "Stop monitoring".
        val words = line.split(" ", limit = 2)
        val arg = words.getOrNull(1).orEmpty()
        // disconnect() and tap() return Unit, so each ?: message prints only when its helper was
        // never created.
        when (words[0]) {
            "quit" -> return false
            "" -> Unit
            "stop" -> tapStatusAction("Stop")
            "allow" -> allowPermissions()
            "bt" -> connectAudio(arg)
            "ble-disconnect" -> ble?.disconnect() ?: println("[ble] no BLE stand-in (ble=FILE)")
            "car" -> car?.tap(arg) ?: println("[car] no car host (car=1)")
            else -> println(
                "[host] commands: stop (tap Stop on the status notification) | allow (answer the last permission request) | bt NAME[;CLASS] (connect a " +
                    "Bluetooth audio device) | ble-disconnect | car TITLE (tap a car action) | quit",
            )
        }
        return true
    }

    /** Lets the main looper run what is due, brings up started services and activities, prints changes. */
    private fun pump() {
        // Advances the paused main looper's clock by 100 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            startService(intent)
        }
        // A service that stopped itself is destroyed and dropped, so a later start of the same
        // class builds a new instance.
        services.entries.removeIf { (name, controller) ->
            val stopped = shadowOf(controller.get()).isStoppedBySelf
            if (stopped) {
                println("[host] $name stopped itself")
                controller.destroy()
            }
            stopped
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // Activities other than MainActivity are not launched, only printed.
            if (intent.component?.className == MainActivity::class.java.name) launch(intent) else println("[host] activity: $intent")
        }
        ble?.tick()
        car?.tick()
        printScreen()
        printNotifications()
    }

    @Suppress("UNCHECKED_CAST")
    private fun startService(intent: Intent) {
        val name = intent.component?.className ?: return
        // One controller per service class name. A repeated start reuses the created instance and
        // hands it the new intent through startCommand.
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, 1)
    }

    private fun launch(intent: Intent) {
        // A second MainActivity intent only prints this line; the running activity is not given
        // the intent.
        if (activity != null) {
            println("[host] MainActivity brought to front")
            return
        }
        // setup() takes the activity through create, start and resume, and makes it visible.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The page load of the map WebView, which Robolectric does not run itself.
        val webView = activity!!.get().findViewById<WebView>(R.id.mapWebView)
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
    }

    private fun printScreen() {
        val main = activity?.get() ?: return
        val ids = listOf(R.id.txtServiceBadge, R.id.txtZoneBadge, R.id.txtMonitorStatus, R.id.txtLiveUpdated, R.id.txtMapMeta)
        // Joins five dashboard fields with " | ", printed only when the joined text differs from
        // the last one printed.
        val text = ids.joinToString(" | ") { main.findViewById<TextView>(it).text }
        if (text != lastDashboard) println("[dashboard] $text")
        lastDashboard = text
        val script = shadowOf(main.findViewById<WebView>(R.id.mapWebView)).lastEvaluatedJavascript
        if (script != lastMap) println("[map] $script")
        lastMap = script
    }

    /** New notifications; an ongoing one only when its text changes. */
    private fun printNotifications() {
        val manager = app.getSystemService(NotificationManager::class.java)
        for (sbn in manager.activeNotifications) {
            val n = sbn.notification
            if (printed.containsKey(n)) continue
            printed[n] = Unit
            val text = "${n.extras.getCharSequence(Notification.EXTRA_TITLE)} — ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
            // The infix `and` binds tighter than `!=`, so this tests the ongoing bit.
            val ongoing = n.flags and Notification.FLAG_ONGOING_EVENT != 0
            // A non-ongoing notification prints every time a new instance appears. An ongoing one
            // reposted with the same title and text stays quiet.
            if (!ongoing || lastNotification[sbn.id] != text) println("[notification] $text")
            lastNotification[sbn.id] = text
        }
    }

    private fun tapStatusAction(title: String) {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Takes the first action with this title across all active notifications. The service
        // start it triggers is picked up by the next pump().
        val action = manager.activeNotifications.flatMap { it.notification.actions.orEmpty().toList() }
            .firstOrNull { it.title.toString() == title } ?: return println("[host] no notification action $title")
        println("[host] tap $title")
        action.actionIntent.send()
    }

    private fun allowPermissions() {
        val main = activity?.get() ?: return
        val request = shadowOf(main).lastRequestedPermission ?: return println("[host] no permission request")
        println("[host] allow " + request.requestedPermissions.joinToString())
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        val grants = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        // The result goes straight to the activity, as if the user granted every permission in the
        // request.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants)
    }

    /** A Bluetooth audio (A2DP) connection, as a car's hands-free link makes: "NAME" or "NAME;CLASS". */
    private fun connectAudio(arg: String) {
        val name = arg.substringBefore(";").trim()
        // For example, "Car;1056" gives class 1056. Without ";", or with a value that is not a
        // number, the device class is left unset.
        val deviceClass = arg.substringAfter(";", "").trim().toIntOrNull()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // The address comes from the name's hash and length, so the same name always maps to the
        // same device. For example, an 8-character name ends in ":08".
        val address = "02:00:00:%02X:%02X:%02X".format(name.hashCode() and 0xff, name.hashCode() shr 8 and 0xff, name.length and 0xff)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        deviceClass?.let { shadowOf(device).setBluetoothClass(BluetoothClass(it)) }
        println("[host] Bluetooth audio connected: $name" + (deviceClass?.let { " (class $it)" } ?: ""))
        app.sendBroadcast(
            Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).setPackage(app.packageName)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device),
        )
    }

    private fun writePng(file: File) {
        val view = activity?.get()?.window?.decorView ?: return
        // A view not yet laid out still gets a 1×1 bitmap instead of a zero-sized one.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[host] dashboard screen written to ${file.path}")
    }

    /**
     * An empty value, as in "usb=", counts as not set.
     */
    private fun setting(key: String): String? = System.getProperty("host.$key")?.takeIf { it.isNotEmpty() }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Settings go through system properties: Robolectric loads this class again in its sandbox.
            args.flatMap { it.split(" ") }.filter { "=" in it }.forEach {
                // Splits at the first "=", so "a=b=c" sets host.a to "b=c". Tokens without "=" are
                // ignored.
                System.setProperty("host." + it.substringBefore("="), it.substringAfter("="))
            }
            val result = JUnitCore.runClasses(SkyPatrolHost::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 0 only when the run method finished without a failure.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
