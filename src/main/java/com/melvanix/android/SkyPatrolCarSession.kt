/*
 * Creates the session's only screen, a SkyPatrolCarHomeScreen on the session's car context.
 */
package com.melvanix.android

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

/**
 * The car session shows SkyPatrolCarHomeScreen.
 */
class SkyPatrolCarSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen = SkyPatrolCarHomeScreen(carContext)
}
