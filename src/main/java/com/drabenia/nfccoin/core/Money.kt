package com.drabenia.nfccoin.core

import kotlin.math.abs

/** Dinero en céntimos (Long) con parseo/formato ES ("12,50" ↔ 1250). */
object Money {
    const val CENTS_PER_UNIT = 100L

    /**
     * Formato con separador de miles: `format(250, "€") == "2,50 €"`,
     * `format(250000, "€") == "2.500,00 €"`.
     */
    fun format(cents: Long, currencySymbol: String = ""): String {
        val neg = cents < 0
        val abs = if (neg) -cents else cents
        val units = abs / CENTS_PER_UNIT
        val dec = abs % CENTS_PER_UNIT
        val groupedUnits = groupThousands(units)
        return "${if (neg) "-" else ""}${groupedUnits}," +
            dec.toString().padStart(2, '0') + " $currencySymbol"
    }

    /** 2500 → "2.500". Un punto cada tres cifras, contando desde la derecha. */
    private fun groupThousands(units: Long): String {
        val s = units.toString()
        val out = StringBuilder()
        for ((i, ch) in s.reversed().withIndex()) {
            if (i > 0 && i % 3 == 0) out.append('.')
            out.append(ch)
        }
        return out.reverse().toString()
    }

    /**
     * Formato SIN separador de miles ni símbolo: `"2500,50"`, `"1250,00"`.
     */
    fun formatPlain(cents: Long): String =
        "${if (cents < 0) "-" else ""}${abs(cents) / CENTS_PER_UNIT},${(abs(cents) % CENTS_PER_UNIT).toString().padStart(2, '0')}"

    /** Identificador de moneda con 6 dígitos: 312 → "000312". */
    fun formatCoinId(coinId: Long): String = coinId.toString().padStart(6, '0')

    /** "12,5" → 1250. null si no es un importe válido. */
    fun parseCents(text: String): Long? {
        val t = text.trim().removeSuffix("").trim().replace('.', ',')
        if (t.isEmpty()) return null
        val parts = t.split(',')
        if (parts.size > 2) return null
        val intPart = parts[0].ifEmpty { "0" }
        val decPart = parts.getOrNull(1).orEmpty()
        if (decPart.length > 2) return null
        if (!intPart.all(Char::isDigit) || !decPart.all(Char::isDigit)) return null
        val units = intPart.toLongOrNull() ?: return null
        val decs = decPart.padEnd(2, '0').toLongOrNull() ?: return null
        if (units > Long.MAX_VALUE / CENTS_PER_UNIT) return null
        return units * CENTS_PER_UNIT + decs
    }
}
