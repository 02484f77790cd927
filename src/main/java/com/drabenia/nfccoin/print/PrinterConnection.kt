package com.drabenia.nfccoin.print

/** Abstracción sobre el canal hacia la impresora (USB, Bluetooth o simulada). */
interface PrinterConnection {
    /** Abre la conexión. Lanza excepción si no se puede (cable, permisos, dispositivo). */
    fun connect()

    /** Envía bytes crudos a la impresora (comandos ESC/POS ya generados). */
    fun write(bytes: ByteArray)

    /** Cierra la conexión y libera recursos. */
    fun close()
}
