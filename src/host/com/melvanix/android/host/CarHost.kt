/*
 * Drives the app's car UI through the androidx car testing library. The constructor builds the car
 * app service and resumes its session and its top screen. From then on, tick() reads the templates
 * the app has returned and the navigation intents it has started, printing only what is new. tap()
 * clicks an action of the latest pane template and makes the following template print even if
 * unchanged.
 */
package com.melvanix.android.host

import android.content.Context
import android.content.Intent
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.CarText
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import com.melvanix.android.SkyPatrolCarAppService
import org.robolectric.Robolectric

/**
 * Stand-in for the Android Auto host, on androidx.car.app:app-testing: binds SkyPatrolCarAppService,
 * starts its session, prints each template the screen returns and taps actions by title.
 */
class CarHost(context: Context) {
    private val carContext = TestCarContext.createCarContext(context)
    private val appManager = carContext.getCarService(TestAppManager::class.java)
    /**
     * Counts of the templates and navigation intents already handled, so each tick looks only at
     * entries added since the last one.
     */
    private var shown = 0
    private var navigations = 0
    private var lastText = ""
    private var template: Template? = null

    init {
        val service = Robolectric.buildService(SkyPatrolCarAppService::class.java).create().get()
        SessionController(service.onCreateSession(), carContext, Intent()).moveToState(Lifecycle.State.RESUMED)
        // The session pushes its screen; the screen's own lifecycle follows the host's display of it.
        ScreenController(carContext.getCarService(TestScreenManager::class.java).top).moveToState(Lifecycle.State.RESUMED)
        println("[car] host connected")
    }

    fun tick() {
        val returned = appManager.templatesReturned
        if (returned.size > shown) {
            shown = returned.size
            // Only the newest template is kept; if several arrived between ticks, the earlier ones
            // are neither stored nor printed.
            template = returned.last().second
            val text = describe(template!!)
            if (text != lastText) println("[car] $text")
            lastText = text
        }
        val intents = carContext.startCarAppIntents
        while (navigations < intents.size) println("[car] navigate: ${intents[navigations++].data}")
    }

    fun tap(title: String) {
        val pane = template as? PaneTemplate
        // Searches the action strip first, then the pane's own actions. A MessageTemplate, or no
        // template yet, gives no match.
        val action = (pane?.actionStrip?.actions.orEmpty() + pane?.pane?.actions.orEmpty()).firstOrNull { it.title?.toString() == title }
            ?: return println("[car] no action \"$title\"")
        println("[car] tap $title")
        action.onClickDelegate!!.sendClick(object : OnDoneCallback {})
        // A tap that changes nothing still redraws: print the next template even if it is the same.
        lastText = ""
    }

    /**
     * For example, a pane titled T, with one row "A" over text "b" and a strip action "Stop",
     * reads "T | A / b | akcje: Stop".
     */
    private fun describe(template: Template): String = when (template) {
        is MessageTemplate -> "${template.title} | ${template.message}"
        is PaneTemplate -> listOf(template.title.text()).plus(template.pane.rows.map { row(it as Row) })
            .plus("akcje: " + (template.actionStrip?.actions.orEmpty() + template.pane.actions).joinToString(", ") { it.title.text() })
            .joinToString(" | ")
        else -> template.toString()
    }

    private fun row(row: Row) = (listOf(row.title.text()) + row.texts.map { it.text() }).joinToString(" / ")

    /**
     * A missing CarText comes out as an empty string.
     */
    private fun CarText?.text() = this?.toString().orEmpty()
}
