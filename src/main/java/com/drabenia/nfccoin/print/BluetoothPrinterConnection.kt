package com.drabenia.nfccoin.print

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/** Impresora térmica emparejada por Bluetooth clásico (perfil SPP). */
class BluetoothPrinterConnection(private val macAddress: String) : PrinterConnection {

    /**
     * The socket is kept before it connects, so close() releases it after a failed connect. output
     * is set only once connected, so write() before that, or after a failed connect, throws "not
     * connected".
     */
    private var socket: BluetoothSocket? = null
    private var output: OutputStream? = null

    @android.annotation.SuppressLint("MissingPermission")
    override fun connect() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IOException("Este dispositivo no tiene Bluetooth")
        val device = adapter.getRemoteDevice(macAddress)
        val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
        socket = s
        s.connect()
        output = s.outputStream
    }

    override fun write(bytes: ByteArray) {
        val out = output ?: throw IOException("Impresora no conectada")
        out.write(bytes)
        // Flushed on every write so each ticket has been pushed out before close() runs.
        out.flush()
    }

    /**
     * Each close is guarded separately so the socket is closed even if the stream fails; safe to
     * call repeatedly.
     */
    override fun close() {
        runCatching { output?.close() }
        runCatching { socket?.close() }
        output = null
        socket = null
    }

    companion object {
        // UUID estándar del perfil de puerto serie (SPP).
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
