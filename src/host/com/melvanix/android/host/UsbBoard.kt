package com.melvanix.android.host

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import java.io.File
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a LoRa receiver board on USB (vendor 0x303A, product 0x1001, CDC ACM). Once the app
 * has opened it, its serial output is the lines of a file, one line every 200 ms, each sent in
 * 64-byte bulk packets (Robolectric's USB stand-in only hands over whole packets, so a line's last
 * packet is filled up with newlines).
 */
class UsbBoard(context: Context, private val lines: File) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val data = UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
        setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0), UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)))
    }
    private val comm = UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1).apply {
        setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)))
    }
    private val device: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x303A, 0x1001, UsbConstants.USB_CLASS_MISC, 2, 1, "Espressif", "LoRa RX board", "1.0",
        arrayOf(UsbConfiguration(1, "serial", 0x80, 50).apply { setInterfaces(arrayOf(comm, data)) }),
        "RX0001", false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String) = "RX0001"
    })

    /** Puts the board on the bus, without its serial output. */
    fun plugIn() = shadowOf(usbManager).addOrUpdateUsbDevice(device, false)

    fun attach() {
        plugIn()
        println("[usb] board attached: ${lines.path}")
        // The writing thread stays alive afterwards: Robolectric's pipe breaks when its writer ends.
        thread(name = "usb-board", isDaemon = true) {
            while (HostUsbManager.connection == null) Thread.sleep(100)
            val connection = HostUsbManager.connection!!
            for (line in lines.readLines()) {
                val bytes = (line + "\n").toByteArray()
                val padded = bytes + ByteArray((PACKET - bytes.size % PACKET) % PACKET) { '\n'.code.toByte() }
                for (offset in padded.indices step PACKET) {
                    val packet = padded.copyOfRange(offset, offset + PACKET)
                    // Until the app has queued its first read there is no request to deliver to.
                    while (runCatching { shadowOf(connection).writeIncomingData(packet) }.isFailure) Thread.sleep(100)
                }
                Thread.sleep(200)
            }
            println("[usb] board sent all ${lines.name} lines")
            while (true) Thread.sleep(60_000)
        }
    }

    private companion object {
        const val PACKET = 64
    }
}
