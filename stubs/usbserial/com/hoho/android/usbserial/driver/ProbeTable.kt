// Stand-in for the USB serial driver library (see UsbSerialDriver.kt).
package com.hoho.android.usbserial.driver

/** Maps vendor and product ids to the driver class that serves them. */
class ProbeTable {
    private val products = mutableMapOf<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driverClass: Class<out UsbSerialDriver>): ProbeTable {
        products[vendorId to productId] = driverClass
        return this
    }

    fun findDriver(vendorId: Int, productId: Int): Class<out UsbSerialDriver>? = products[vendorId to productId]
}
