/*
 * Finds a USB printer by numeric vendor and product id, claims the first interface that has an OUT
 * endpoint, and sends raw bytes to it by bulk transfer. connect() must succeed before write(),
 * because it fills the three nullable fields that write() and close() read. close() releases the
 * interface, closes the connection and clears the fields, so connect() can run again afterwards.
 */
package com.drabenia.nfccoin.print

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException

// Conexion USB con una impresora. El identificador es "VID:PID". Requiere que el SO haya
// otorgado permiso de acceso al dispositivo.
class UsbPrinterConnection(private val context: Context, private val identifier: String) : PrinterConnection {

    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var outEndpoint: UsbEndpoint? = null

    override fun connect() {
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: throw IOException("Este dispositivo no tiene USB host")
        // The parts are parsed as decimal numbers, so "1208:3624" gives vid 1208 and pid 3624. A
        // missing part, hex digits or spaces make toIntOrNull return null, and connect then fails.
        val parts = identifier.split(":")
        val vid = parts.getOrNull(0)?.toIntOrNull()
        val pid = parts.getOrNull(1)?.toIntOrNull()
        if (vid == null || pid == null) throw IOException("Identificador de impresora USB invalido")

        val device = manager.deviceList.values.firstOrNull { it.vendorId == vid && it.productId == pid }
            ?: throw IOException("Impresora USB no conectada")
        if (!manager.hasPermission(device)) {
            throw IOException("Sin permiso de acceso a la impresora USB")
        }
        // Interfaz de impresora: la que tiene un endpoint de salida (bulk OUT).
        val iface = (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { iface -> (0 until iface.endpointCount).any { iface.getEndpoint(it).direction == UsbConstants.USB_DIR_OUT } }
            ?: throw IOException("La impresora USB no tiene un endpoint de salida")
        // first() cannot throw here because the filter above kept only interfaces with at least
        // one OUT endpoint. If there are several OUT endpoints, the lowest-index one is used.
        val endpoint = (0 until iface.endpointCount).map { iface.getEndpoint(it) }
            .first { it.direction == UsbConstants.USB_DIR_OUT }

        val conn = manager.openDevice(device) ?: throw IOException("No se pudo abrir la impresora USB")
        // With force set to true, Android detaches any kernel driver holding the interface. If the
        // claim fails, the opened connection is closed before throwing.
        if (!conn.claimInterface(iface, true)) {
            conn.close()
            throw IOException("No se pudo reservar la interfaz USB de la impresora")
        }
        // The fields are set only after every step has passed, so a failed connect leaves them
        // unchanged.
        connection = conn
        usbInterface = iface
        outEndpoint = endpoint
    }

    override fun write(bytes: ByteArray) {
        val conn = connection ?: throw IOException("Impresora no conectada")
        val ep = outEndpoint ?: throw IOException("Impresora no conectada")
        // Only a negative result, which means failure or a timeout after TIMEOUT_MS, is reported
        // as an error.
        val sent = conn.bulkTransfer(ep, bytes, bytes.size, TIMEOUT_MS)
        if (sent < 0) throw IOException("Fallo al escribir en la impresora USB")
    }

    override fun close() {
        // The interface is released before the connection is closed. Calling close() twice, or
        // before connect(), does nothing because the fields are null.
        usbInterface?.let { connection?.releaseInterface(it) }
        connection?.close()
        connection = null
        usbInterface = null
        outEndpoint = null
    }

    companion object {
        private const val TIMEOUT_MS = 5000
    }
}
