package com.melvanix.android

import android.widget.TextView
import org.robolectric.RuntimeEnvironment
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
        assertTrue(text(R.id.txtMapMeta).startsWith("Strefy 1 | Zasiegi 0 | Pilot 52.100000, 21.000000"))
    }
}
