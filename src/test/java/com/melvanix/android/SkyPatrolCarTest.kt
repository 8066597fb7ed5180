/*
 * Checks SkyPatrolCarHomeScreen and SkyPatrolCarAppService with the androidx.car.app test hosts. A
 * message template is shown before the shared SkyPatrolRuntime has a snapshot; after that come
 * pane templates whose rows and actions follow lines fed through SerialLineParser into the
 * runtime's state. Clicks go through each action's click delegate, and navigation is read back as
 * the geo intent the car context was asked to start. tearDown resets the runtime, because
 * ensureStarted keeps it across tests.
 */
package com.melvanix.android

import android.content.Intent
import android.os.Looper
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The car screen through SkyPatrolCarAppService, with androidx.car.app:app-testing as its host. */
@RunWith(RobolectricTestRunner::class)
class SkyPatrolCarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val carContext = TestCarContext.createCarContext(app)

    @After
    fun tearDown() = resetRuntime()

    @Test
    fun messageUntilTheRuntimeHasASnapshot() {
        // No test has started the runtime here, so the screen has no snapshot and answers with a
        // MessageTemplate.
        val template = SkyPatrolCarHomeScreen(carContext).onGetTemplate() as MessageTemplate
        assertEquals("Uruchamiam moduł monitorowania...", template.message.toString())
    }

    @Test
    fun sessionShowsAlarmNavigatesAndMutes() {
        val service = Robolectric.buildService(SkyPatrolCarAppService::class.java).create().get()
        SessionController(service.onCreateSession(), carContext, Intent()).moveToState(Lifecycle.State.RESUMED)
        // The session and its top screen are both moved to RESUMED, then the main looper is idled
        // so that a template has been recorded before rows() reads the last one.
        ScreenController(carContext.getCarService(TestScreenManager::class.java).top).moveToState(Lifecycle.State.RESUMED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("CZUWANIE", "URZĄDZENIE MOBILNE: BRAK POŁĄCZENIA", "Cele aktywne: 0"), rows().map { it.first })
        assertEquals(listOf("Odśwież"), actions(pane()))

        val state = SkyPatrolRuntime.ensureStarted(app)
        SerialLineParser(state).process("usb:vid=303a:pid=1001:id=0", """{"mac":"aa","drone_lat":3,"drone_long":4,"pilot_lat":1,"pilot_long":2}""")
        // Each redraw adds to templatesReturned, so the count taken before the line lets the test
        // wait for a newer template.
        val redraws = templates()
        waitFor("redraw") { templates() > redraws }
        assertEquals("ALARM: WYKRYTO CEL", rows()[0].first)
        // USB follows the usb: port here, while in choiceRules a last line on a ble: port gives
        // Bluetooth.
        assertEquals("Transport: USB", rows()[1].second)
        assertEquals("Cele aktywne: 1", rows()[2].first)

        tap("Prowadź do pilota")
        // The pilot's 1 and 2 appear in the geo URI as doubles, both as the point and in the
        // labelled query.
        assertEquals("geo:1.0,2.0?q=1.0,2.0(Pilot)", carContext.startCarAppIntents.last().data.toString())
        tap("Wycisz 30s")
        waitFor("muted") { rows()[0].first == "ALARM WYCISZONY" }
        assertEquals("Pozostało 30s", rows()[0].second)
    }

    @Test
    fun choiceRules() {
        val state = SkyPatrolRuntime.ensureStarted(app)
        val parser = SerialLineParser(state)
        // A drone-only target seen later does not beat a pilot; an unknown presence is the last alarm.
        parser.process("usb:1", """{"mac":"p1","pilot_lat":5,"pilot_long":6}""")
        parser.process("usb:1", """{"mac":"d1","drone_lat":7,"drone_long":8}""")
        parser.process("ble:SkyPatrol-TX1", """{"mac":"u1","unknown_presence":true}""")
        val screen = SkyPatrolCarHomeScreen(carContext)
        // This screen belongs to no session, so its template is taken straight from onGetTemplate
        // rather than from TestAppManager.
        val template = screen.onGetTemplate() as PaneTemplate
        assertTrue(rows(template)[0].second.startsWith("Detekcja B/C • "))
        assertEquals("Transport: Bluetooth", rows(template)[1].second)
        template.pane.actions.single { it.title.toString() == "Prowadź do pilota" }.onClickDelegate!!.sendClick(object : OnDoneCallback {})
        // The intent can come after the click returns, so the test polls while waitFor runs the
        // main looper.
        waitFor("navigation") { carContext.startCarAppIntents.isNotEmpty() }
        // Navigation picks p1's pilot at 5, 6 even though d1 and u1 arrived later.
        assertEquals("geo:5.0,6.0?q=5.0,6.0(Pilot)", carContext.startCarAppIntents.last().data.toString())
    }

    private fun templates() = carContext.getCarService(TestAppManager::class.java).templatesReturned.size

    private fun pane() = carContext.getCarService(TestAppManager::class.java).templatesReturned.last().second as PaneTemplate

    /**
     * Each row becomes its title paired with its texts joined by ", ", the default separator of
     * joinToString.
     */
    private fun rows(template: PaneTemplate = pane()) = template.pane.rows.map { (it as Row).let { r -> r.title.toString() to r.texts.joinToString { t -> t.toString() } } }

    private fun actions(template: PaneTemplate) = (template.actionStrip!!.actions + template.pane.actions).map { it.title.toString() }

    /**
     * The title must match exactly one action across the strip and the pane, since single throws
     * otherwise.
     */
    private fun tap(title: String) {
        val template = pane()
        (template.actionStrip!!.actions + template.pane.actions).single { it.title.toString() == title }
            .onClickDelegate!!.sendClick(object : OnDoneCallback {})
    }
}
