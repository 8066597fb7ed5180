/*
 * Entry service for the car app: debuggable builds accept every host, other builds only hosts in
 * the library's sample allowlist resource, and each new session starts the shared runtime before a
 * session object is returned.
 */
package com.melvanix.android

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

class SkyPatrolCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator {
        return if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreateSession(): Session {
        // Called on every session creation, so ensureStarted is expected to tolerate repeated
        // calls.
        SkyPatrolRuntime.ensureStarted(applicationContext)
        return SkyPatrolCarSession()
    }
}
