// Stand-in for the USB serial driver library, which no registry serves: only the members that
// UsbRxReceiver calls, working through Android's USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
