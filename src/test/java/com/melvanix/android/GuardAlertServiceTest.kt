/*
 * Runs GuardAlertService against a local ConsoleServer that serves files from a temporary
 * directory. setUp writes the console settings, a state with one target and the control points.
 * Each test then starts the service, edits those files while it polls, and waits for a status in
 * GuardLiveStore or for notifications. The tests rely on the console reading the files per
 * request, for example a renamed state.json must show up as HTTP 404, and on the service retrying
 * after each error.
 */
package com.melvanix.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import com.melvanix.android.console.ConsoleServer
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** GuardAlertService against the console stand-in (stubs/console) on 127.0.0.1:443. */
@RunWith(RobolectricTestRunner::class)
class GuardAlertServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test gets its own directory.
     */
    private val dir = Files.createTempDirectory("console").toFile()
    private val settings = File(dir, "console.properties")
    private var console: ConsoleServer? = null
    private var service: ServiceController<out Service>? = null

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        account("PASSWORD_PLACEHOLDER")
        File(dir, "state.json").writeText(state(target("aa:01", 1.5, pilot = "52.228, 21.006", drone = "52.2301, 21.0102")))
        // The square zone spans lat 52.227–52.229 and lon 21.004–21.008. The pilot at 52.228,
        // 21.006 is inside, and the drone at 52.2301 lies north of it. The two points come back as
        // coverage points.
        File(dir, "control-points.json").writeText(
            """{"zones": [{"points": [$SQUARE]}], "points": {"1": {"lat": 52.2285, "lon": 21.007, "radius_m": 400}, "2": {"lat": 52.231, "lon": 21.011, "radius_m": 350}}}""",
        )
        console = ConsoleServer(settings.toPath()).apply { start() }
    }

    @After
    fun tearDown() {
        service?.destroy()
        console?.stop()
    }

    @Test
    fun pilotInZoneRaisesAlarmOncePerCooldown() {
        startService()
        waitForStatus("ALARM: Pilot w strefie krytycznej 52.228000, 21.006000")
        val live = GuardLiveStore.load(app)
        assertTrue(live.inCriticalZone && live.zonesEnabled && live.serviceRunning)
        assertEquals(listOf(52.228, 21.006, 52.2301, 21.0102), listOf(live.lastPilotLat, live.lastPilotLon, live.lastDroneLat, live.lastDroneLon))
        assertEquals(1, JSONArray(live.criticalZonesJson).length())
        assertEquals(2, JSONArray(live.coveragePointsJson).length())
        val alarm = notification("ALARM: Pilot w strefie krytycznej")
        assertEquals("MAC aa:01 • 52.228000, 21.006000", alarm.extras.getString(Notification.EXTRA_TEXT))
        nextPoll()
        // assertSame shows that a poll within the cooldown leaves the alarm notification object in
        // place instead of posting it anew.
        assertSame(alarm, notification("ALARM: Pilot w strefie krytycznej"))
    }

    @Test
    fun withoutZonesEveryPilotIsReported() {
        // With no zones and no points, zonesEnabled stays false and a pilot gets an info notice
        // instead of an alarm.
        File(dir, "control-points.json").writeText("""{"points": {}}""")
        startService()
        waitForStatus("Pilot: 52.228000, 21.006000 • strefy: brak")
        waitFor("info notice") { notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "Wykryto pilota" } }
        assertEquals("MAC aa:01 • 52.228000, 21.006000", notification("Wykryto pilota").extras.getString(Notification.EXTRA_TEXT))
        assertFalse(GuardLiveStore.load(app).zonesEnabled)
    }

    @Test
    fun focusIsTheFreshestPointAndDroneInZoneAlarms() {
        // An L-shaped zone: the pilot of bb:02 stands in its notch (outside), its drone inside.
        File(dir, "control-points.json").writeText(
            """{"zones": [{"points": [{"lat": 0, "lon": 0}, {"lat": 0, "lon": 2}, {"lat": 1, "lon": 2}, {"lat": 1, "lon": 1}, {"lat": 2, "lon": 1}, {"lat": 2, "lon": 0}]}]}""",
        )
        // The zone covers lat 0–1 over lon 0–2, plus lat 1–2 over lon 0–1. The drone at 0.5, 1.5
        // is therefore inside, and the pilot at 1.5, 1.5 is not. The pilot of aa:01 at 10, 10 is
        // also outside, and its age 5.0 is older than bb:02's 2.0.
        File(dir, "state.json").writeText(state(target("aa:01", 5.0, pilot = "10, 10"), target("bb:02", 2.0, pilot = "1.5, 1.5", drone = "0.5, 1.5")))
        startService()
        waitFor("drone alarm") { notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "ALARM: Dron w strefie krytycznej" } }
        assertEquals("MAC bb:02 • 0.500000, 1.500000", notification("ALARM: Dron w strefie krytycznej").extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notifications().none { it.extras.getString(Notification.EXTRA_TITLE) == "ALARM: Pilot w strefie krytycznej" })
        // The status follows the focus: of equal ages the pilot, and of the pilots the fresher one.
        waitForStatus("ALARM: Pilot w strefie krytycznej 1.500000, 1.500000")

        // The freshest entry is now the cc:03 drone, at age 0.5 against 3.0, at 20, 20 outside the
        // zone. The status therefore names the drone, with zones active.
        File(dir, "state.json").writeText(state(target("aa:01", 3.0, pilot = "10, 10"), target("cc:03", 0.5, drone = "20, 20")))
        waitForStatus("Dron: 20.000000, 20.000000 • strefy aktywne")
    }

    @Test
    fun mobileTestIsShownOnceEvenAfterRestart() {
        File(dir, "state.json").writeText("""{"active_targets": [], "mobile_test": {"seq": 7, "title": "Test konsoli", "message": "Powiadomienie testowe"}}""")
        startService()
        waitFor("mobile test") { notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "Test konsoli" } }
        assertEquals("Powiadomienie testowe", notification("Test konsoli").extras.getString(Notification.EXTRA_TEXT))

        // Destroying the service and cancelling its notifications before a new start shows whether
        // seq 7 is remembered across instances.
        service!!.destroy()
        app.getSystemService(NotificationManager::class.java).cancelAll()
        startService()
        waitForStatus("Monitoring aktywny. Brak świeżej pozycji celu.")
        // Waiting for one more poll makes sure the new instance has read the mobile test before
        // its absence is asserted.
        nextPoll()
        assertTrue(notifications().none { it.extras.getString(Notification.EXTRA_TITLE) == "Test konsoli" })
    }

    @Test
    fun errorsAreReportedAndA401LogsInAgain() {
        account("wrong")
        startService()
        waitForStatus("Błąd logowania do serwera.")
        // Rewriting the settings with the right password, while the service keeps polling, is
        // expected to let its next login succeed.
        account("PASSWORD_PLACEHOLDER")
        waitForStatus("ALARM: Pilot w strefie krytycznej 52.228000, 21.006000")

        File(dir, "state.json").renameTo(File(dir, "state.bak"))
        waitForStatus("Błąd połączenia (HTTP 404).")
        File(dir, "state.json").writeText("{not json")
        waitForStatus("Błąd danych z serwera.")

        // A restarted console knows no old session: the app's cookie is refused and it logs in again.
        File(dir, "state.bak").renameTo(File(dir, "state.json"))
        console!!.stop()
        console = ConsoleServer(settings.toPath()).apply { start() }
        waitForStatus("ALARM: Pilot w strefie krytycznej 52.228000, 21.006000")
    }

    @Test
    fun noServerIsALoginError() {
        console!!.stop()
        console = null
        startService()
        waitForStatus("Błąd logowania do serwera.")
    }

    @Test
    fun stopActionEndsMonitoring() {
        startService()
        waitForStatus("ALARM: Pilot w strefie krytycznej 52.228000, 21.006000")
        val stop = app.getSystemService(NotificationManager::class.java).activeNotifications
            .flatMap { it.notification.actions.orEmpty().toList() }.single { it.title == "Stop" }
        stop.actionIntent.send()
        // The Stop action only queues a service start. Handing its intent to the same controller
        // as start id 2 runs the stop path.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertFalse(GuardAlertService.isRunning())
        val live = GuardLiveStore.load(app)
        assertEquals("Monitoring wyłączony.", live.status)
        assertFalse(live.serviceRunning || live.inCriticalZone)
    }

    private fun startService() {
        GuardAlertService.start(app)
        // start() only asks the system to start the service. The recorded intent is then used to
        // create the service and run its first start command.
        service = Robolectric.buildService(GuardAlertService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun waitForStatus(status: String) = waitFor(status, 20_000) { GuardLiveStore.load(app).status == status }

    /**
     * Returns once the live store shows an update newer than the one seen when this was called.
     */
    private fun nextPoll() {
        val last = GuardLiveStore.load(app).updatedAtMs
        waitFor("next poll") { GuardLiveStore.load(app).updatedAtMs > last }
    }

    private fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Throws unless exactly one notification has this title.
     */
    private fun notification(title: String) = notifications().single { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /**
     * Rewritten on every call, including while the console is running, as the login-error test
     * does.
     */
    private fun account(password: String) {
        val keystore = File("target/console/console.p12").absolutePath
        settings.writeText(
            "port=443\nkeystore=$keystore\nkeystore.password=skypatrol\nstate=state.json\ncontrol_points=control-points.json\naccount.admin=$password\n",
        )
    }

    private fun target(mac: String, age: Double, pilot: String? = null, drone: String? = null): String {
        // For example, "52.228, 21.006" becomes {"lat": 52.228, "lon":  21.006}; the space kept
        // after the comma is still valid JSON. A null point becomes JSON null.
        fun point(p: String?) = p?.split(",")?.let { """{"lat": ${it[0]}, "lon": ${it[1]}}""" } ?: "null"
        return """{"mac": "$mac", "age_s": $age, "pilot": ${point(pilot)}, "drone": ${point(drone)}}"""
    }

    /**
     * For example, state() with no targets gives {"active_targets": []}.
     */
    private fun state(vararg targets: String) = """{"active_targets": [${targets.joinToString()}]}"""

    private companion object {
        /**
         * The corners of the zone used in setUp, in order around its edge.
         */
        const val SQUARE = """{"lat": 52.227, "lon": 21.004}, {"lat": 52.227, "lon": 21.008}, {"lat": 52.229, "lon": 21.008}, {"lat": 52.229, "lon": 21.004}"""
    }
}
