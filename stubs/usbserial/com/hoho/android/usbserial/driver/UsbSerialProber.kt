// Stand-in for the USB serial driver library (see UsbSerialDriver.kt).
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * Finds drivers for the devices UsbManager lists: those in its ProbeTable by vendor and product id
 * and, for the default prober, any device with a CDC ACM interface.
 */
class UsbSerialProber(private val table: ProbeTable) {
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { probeDevice(it) }

    fun probeDevice(device: UsbDevice): UsbSerialDriver? {
        val driverClass = table.findDriver(device.vendorId, device.productId)
        if (driverClass != null) {
            return driverClass.getConstructor(UsbDevice::class.java).newInstance(device)
        }
        return if (this === defaultProber && isCdcAcm(device)) CdcAcmSerialDriver(device) else null
    }

    private fun isCdcAcm(device: UsbDevice): Boolean = (0 until device.interfaceCount).any { i ->
        val intf = device.getInterface(i)
        intf.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA ||
            (intf.interfaceClass == UsbConstants.USB_CLASS_COMM && intf.interfaceSubclass == ACM_SUBCLASS)
    }

    companion object {
        private const val ACM_SUBCLASS = 2
        private val defaultProber = UsbSerialProber(ProbeTable())

        fun getDefaultProber(): UsbSerialProber = defaultProber
    }
}
