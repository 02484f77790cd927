package com.drabenia.nfccoin.print

/**
 * Impresora virtual para probar sin hardware.
 * Acumula los bytes ESC/POS escritos entre la conexión y el cierre,
 * y al cerrar entrega la vista previa con todos los tickets concatenados.
 */
class SimulatedPrinterConnection(private val onPrinted: (String) -> Unit) : PrinterConnection {

    private val tickets = mutableListOf<ByteArray>()

    override fun connect() {
        // Clearing on connect makes each print session start empty.
        tickets.clear()
    }

    override fun write(bytes: ByteArray) {
        tickets += bytes
    }

    override fun close() {
        // A session with no writes never calls onPrinted.
        if (tickets.isNotEmpty()) {
            onPrinted(
                tickets.joinToString(
                    separator = "\n\n— — — — — —\n\n",
                    transform = EscPos::decodeForPreview,
                ),
            )
        }
        // Cleared so a repeated close does not report the same tickets again.
        tickets.clear()
    }
}
