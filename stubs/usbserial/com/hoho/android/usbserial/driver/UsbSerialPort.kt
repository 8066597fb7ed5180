// Stand-in for the USB serial driver library (see UsbSerialDriver.kt).
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection

interface UsbSerialPort {
    fun open(connection: UsbDeviceConnection)

    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    /** Returns the bytes read into dest, or 0 when nothing arrived within timeoutMs. */
    fun read(dest: ByteArray, timeoutMs: Int): Int

    fun close()

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
