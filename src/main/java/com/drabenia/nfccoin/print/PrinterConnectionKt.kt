@file:JvmName("PrinterConnectionKt")

package com.drabenia.nfccoin.print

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
