package com.drabenia.nfccoin.core

/**
 * Codificación de las líneas de una venta de barra como texto. Formato
 * `productId:cantidad:precioUnitarioCents` separado por `|`.
 */
object SaleLines {
    private const val LINE = '|'
    private const val FIELD = ':'
    private const val ABSENT = "-"

    /** Codifica las líneas, ordenadas por `productId` para un string estable. */
    fun encode(lines: List<SaleLine>): String {
        if (lines.isEmpty()) return ABSENT
        return lines.sortedBy { it.productId }.joinToString("$LINE") { l ->
            "${l.productId}$FIELD${l.quantity}$FIELD${l.unitCents}"
        }
    }

    /** Decodifica; tolera null/`-` y entradas malformadas (las ignora). */
    fun decode(text: String?): List<SaleLine> {
        if (text.isNullOrBlank() || text == ABSENT) return emptyList()
        return text.split(LINE).mapNotNull { entry ->
            val f = entry.split(FIELD)
            if (f.size != 3) return@mapNotNull null
            SaleLine(
                productId = f[0].toLongOrNull() ?: return@mapNotNull null,
                quantity = f[1].toIntOrNull() ?: return@mapNotNull null,
                unitCents = f[2].toLongOrNull() ?: return@mapNotNull null,
            )
        }
    }
}
