package com.melvanix.android.host

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

/**
 * The system's part of USB for the host: the permission dialog, answered as a user tapping Allow,
 * and the connection the app opens, kept for the board stand-in to write to.
 */
@Implements(UsbManager::class)
class HostUsbManager : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        println("[usb] permission asked for ${device.productName}: Allow")
        grantPermission(device)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? = super.openDevice(device)?.also { connection = it }

    companion object {
        @Volatile
        var connection: UsbDeviceConnection? = null
    }
}
