package com.drabenia.nfccoin.core

/**
 * Edicion del importe en el panel numerico como texto: los euros son los enteros
 * (maximo [MAX_INTEGER_DIGITS]) y los centimos caben tras la coma (maximo [MAX_DECIMALS]).
 */
object AmountInput {

    const val SEPARATOR = ','

    /** Numero de enteros maximo: 9999 euros. */
    const val MAX_INTEGER_DIGITS = 4

    /** Numero de decimales maximo: 99 centimos. */
    const val MAX_DECIMALS = 2

    /**
     * Limpia un importe pegado o escaneado: punto y coma valen como separador, se
     * descartan los demas caracteres y se recortan enteros y decimales.
     */
    fun sanitize(text: String): String {
        // A dot becomes the separator, so "12.50" and "12,50" read the same.
        val normalized = text.replace('.', SEPARATOR)
        val digits = StringBuilder()
        var hasSeparator = false
        for (c in normalized) when {
            c.isDigit() -> digits.append(c)
            // Only the first separator survives and later ones are dropped. "1.234.56" keeps
            // "1,23456" and ends as "1,23".
            c == SEPARATOR && !hasSeparator -> {
                digits.append(c); hasSeparator = true
            }
            else -> {}
        }
        val parts = digits.toString().split(SEPARATOR)
        return if (parts.size == 2) {
            // Integer and decimal parts are cut separately, so "12345.678" gives "1234,67". A
            // trailing separator stays, so "12." gives "12,".
            parts[0].take(MAX_INTEGER_DIGITS) + SEPARATOR + parts[1].take(MAX_DECIMALS)
        } else {
            digits.toString().take(MAX_INTEGER_DIGITS)
        }
    }

    /** Anade un digito. `"12," + 5` -> `"12,5"`; `"12"` + 5 -> `"125"`. */
    fun appendDigit(text: String, digit: Int): String {
        require(digit in 0..9)
        val separator = text.indexOf(SEPARATOR)
        return when {
            // A lone "0" is replaced so no leading zero appears. At four digits, further digits
            // are ignored.
            separator < 0 -> if (text == "0") digit.toString()
            else if (text.length < MAX_INTEGER_DIGITS) text + digit
            else text

            // Counts the digits after the separator. "12,5" has one, so one more fits.
            text.length - separator - 1 < MAX_DECIMALS -> text + digit
            else -> text                     // ya estan todos los decimales
        }
    }

    /** Pone el separador si aun no hay uno; sobre un importe vacio escribe "0,". */
    fun appendSeparator(text: String): String = when {
        SEPARATOR in text -> text
        text.isEmpty() -> "0$SEPARATOR"
        else -> "$text$SEPARATOR"
    }

    /**
     * Empty input stays empty.
     */
    fun delete(text: String): String = text.dropLast(1)

    fun toCents(text: String): Long {
        if (text.isEmpty()) return 0
        val separator = text.indexOf(SEPARATOR)
        val euros = if (separator < 0) text else text.substring(0, separator)
        val cents = if (separator < 0) "" else text.substring(separator + 1)
        // Un texto no numerico vale 0.
        val euroCents = (euros.ifEmpty { "0" }).toLongOrNull() ?: return 0
        // A single decimal means tenths: "12,5" is 1200 + 50 = 1250 cents.
        val centCents = cents.padEnd(2, '0').take(2).toLongOrNull() ?: 0
        return euroCents * 100 + centCents
    }

    /** Texto a mostrar: "0" si esta vacio. */
    fun display(text: String): String = text.ifEmpty { "0" }

    /**
     * Zero or negative gives "", which display shows as "0". 1250 gives "12,50" and 5 gives
     * "0,05", and toCents reads both back unchanged.
     */
    fun fromCents(cents: Long): String = if (cents <= 0) "" else "${cents / 100}$SEPARATOR${(cents % 100).toString().padStart(2, '0')}"
}
