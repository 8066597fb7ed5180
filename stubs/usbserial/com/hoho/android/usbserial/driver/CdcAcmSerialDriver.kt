// Stand-in for the USB serial driver library (see UsbSerialDriver.kt).
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException

/** A USB CDC ACM device: one serial port on its data interface's bulk endpoints. */
class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(CdcAcmSerialPort(device))
}

private class CdcAcmSerialPort(private val device: UsbDevice) : UsbSerialPort {
    private var connection: UsbDeviceConnection? = null
    private var controlInterface: UsbInterface? = null
    private var dataInterface: UsbInterface? = null
    private var request: UsbRequest? = null
    private var buffer: ByteBuffer = ByteBuffer.allocate(0)
    private var pending = false

    override fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("port_already_open")
        val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
        controlInterface = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
        // The data interface is the CDC data class one, or else the first with a bulk IN endpoint.
        val data = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
            ?: interfaces.firstOrNull { bulkEndpoint(it, UsbConstants.USB_DIR_IN) != null }
            ?: throw IOException("usb_no_data_interface")
        val inEndpoint = bulkEndpoint(data, UsbConstants.USB_DIR_IN) ?: throw IOException("usb_no_bulk_in")
        controlInterface?.let { connection.claimInterface(it, true) }
        if (!connection.claimInterface(data, true)) throw IOException("usb_claim_failed")
        val req = UsbRequest()
        if (!req.initialize(connection, inEndpoint)) throw IOException("usb_request_init_failed")
        buffer = ByteBuffer.allocate(inEndpoint.maxPacketSize.coerceAtLeast(1))
        dataInterface = data
        request = req
        this.connection = connection
    }

    /**
     * Baud rate and data bits go out unchecked in this stub, unlike the library, which rejects
     * out-of-range values with IllegalArgumentException.
     */
    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val conn = connection ?: throw IOException("port_not_open")
        // CDC SET_LINE_CODING: baud rate (little endian), stop bits (0 = 1 bit), parity, data bits.
        val stopCode = if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2
        val coding = byteArrayOf(
            (baudRate and 0xff).toByte(),
            (baudRate shr 8 and 0xff).toByte(),
            (baudRate shr 16 and 0xff).toByte(),
            (baudRate shr 24 and 0xff).toByte(),
            stopCode.toByte(),
            parity.toByte(),
            dataBits.toByte(),
        )
        val index = controlInterface?.id ?: 0
        if (conn.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, index, coding, coding.size, 1000) < 0) {
            throw IOException("usb_set_line_coding_failed")
        }
    }

    override fun read(dest: ByteArray, timeoutMs: Int): Int {
        val conn = connection ?: throw IOException("port_not_open")
        val req = request ?: throw IOException("port_not_open")
        // One transfer of at most a packet stays queued until it completes, across timeouts.
        if (!pending) {
            buffer.clear()
            if (!req.queue(buffer, minOf(dest.size, buffer.capacity()))) throw IOException("usb_read_failed")
            pending = true
        }
        val done = try {
            conn.requestWait(timeoutMs.toLong())
        } catch (_: TimeoutException) {
            return 0
        } ?: throw IOException("usb_read_failed")
        if (done !== req) return 0
        pending = false
        val count = buffer.position()
        buffer.flip()
        buffer.get(dest, 0, count)
        return count
    }

    override fun close() {
        // Closing a port that is not open returns quietly in this stub, unlike the library, which
        // throws IOException.
        val conn = connection ?: return
        connection = null
        pending = false
        request?.let { runCatching { it.cancel() }; it.close() }
        request = null
        dataInterface?.let { conn.releaseInterface(it) }
        controlInterface?.let { conn.releaseInterface(it) }
        dataInterface = null
        controlInterface = null
    }

    private fun bulkEndpoint(intf: UsbInterface, direction: Int): UsbEndpoint? =
        (0 until intf.endpointCount).map { intf.getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }

    private companion object {
        const val REQUEST_TYPE_CLASS_OUT = 0x21
        const val SET_LINE_CODING = 0x20
    }
}
