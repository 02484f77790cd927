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

/** Conveniencia: conecta, envía un ticket y cierra, garantizando el cierre. */
fun PrinterConnection.printReceipt(bytes: ByteArray) = printReceipts(listOf(bytes))

/** Imprime varios tickets en una sola conexión, cerrándola siempre al final. */
fun PrinterConnection.printReceipts(tickets: List<ByteArray>) {
    // close() runs even if connect() or a write throws; the error still propagates and remaining
    // tickets are not sent.
    try {
        connect()
        tickets.forEach { write(it) }
    } finally {
        close()
    }
}
