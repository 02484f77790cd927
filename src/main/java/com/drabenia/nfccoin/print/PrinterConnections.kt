/*
 * Turns saved printer settings into a PrinterConnection: the simulated transport needs only the
 * preview callback, USB and Bluetooth also need a stored identifier, and a missing transport or
 * identifier yields null.
 */
package com.drabenia.nfccoin.print

import android.content.Context
import com.drabenia.nfccoin.data.AppSettings

/**
 * Construye la conexión de impresión a partir de la configuración guardada.
 * `null` si no hay impresora configurada.
 */
object PrinterConnections {
    fun fromSettings(
        context: Context,
        settings: AppSettings,
        onSimulatedPrint: (String) -> Unit = {},
    ): PrinterConnection? {
        val transport = settings.printerTransport ?: return null
        // Checked before reading the identifier, so a simulated printer works even when no
        // identifier is saved.
        if (transport == PrinterTransport.SIMULATED) return SimulatedPrinterConnection(onSimulatedPrint)
        val address = settings.printerIdentifier ?: return null
        return when (transport) {
            PrinterTransport.USB -> UsbPrinterConnection(context, address)
            PrinterTransport.BLUETOOTH -> BluetoothPrinterConnection(address)
            PrinterTransport.SIMULATED -> SimulatedPrinterConnection(onSimulatedPrint)
        }
    }
}
