package com.melvanix.android

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Stops SkyPatrolRuntime's server and receivers and forgets its state, so the next test starts anew. */
fun resetRuntime() {
    fun field(name: String) = SkyPatrolRuntime::class.java.getDeclaredField(name).apply { isAccessible = true }
    (field("server").get(SkyPatrolRuntime) as LocalHttpServer?)?.stop()
    (field("usbReceiver").get(SkyPatrolRuntime) as UsbRxReceiver?)?.stop()
    (field("bleReceiver").get(SkyPatrolRuntime) as BleNusReceiver?)?.stop()
    (field("state").get(SkyPatrolRuntime) as SkyPatrolState?)?.close()
    listOf("server", "usbReceiver", "bleReceiver", "state").forEach { field(it).set(SkyPatrolRuntime, null) }
}

/** Runs the main looper in real time until the condition holds, or fails after timeoutMs. */
fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(100)
    }
}
