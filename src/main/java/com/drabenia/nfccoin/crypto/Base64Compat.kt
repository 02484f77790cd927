/*
 * Converts byte arrays to and from standard Base64 text with '=' padding. encode packs each 3
 * bytes into a 24-bit value and emits four 6-bit alphabet symbols, then pads a 1- or 2-byte tail.
 * decode strips whitespace, checks length and padding, and reverses the packing through symbol,
 * which looks characters up in the inverse table built from the alphabet.
 */
package com.drabenia.nfccoin.crypto

/**
 * Base64 estándar (RFC 4648) con padding, implementado localmente.
 */
object Base64Compat {

    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    private const val PAD = '='

    /** Tabla inversa indexada por código de carácter (128 entradas ASCII). */
    private val DECODE_TABLE: IntArray = IntArray(128) { -1 }.also { table ->
        ALPHABET.forEachIndexed { index, c -> table[c.code] = index }
    }

    fun encode(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        // Output length is four characters per started 3-byte group, e.g. 4 bytes give ((4+2)/3)*4
        // = 8.
        val sb = StringBuilder(((bytes.size + 2) / 3) * 4)
        var i = 0
        while (i + 2 < bytes.size) {
            // Masking with 0xFF undoes the sign extension of Kotlin's signed bytes, so each byte
            // lands as 0 to 255 in its 8-bit slot.
            val b = ((bytes[i].toInt() and 0xFF) shl 16) or
                ((bytes[i + 1].toInt() and 0xFF) shl 8) or
                (bytes[i + 2].toInt() and 0xFF)
            sb.append(ALPHABET[(b ushr 18) and 0x3F])
            sb.append(ALPHABET[(b ushr 12) and 0x3F])
            sb.append(ALPHABET[(b ushr 6) and 0x3F])
            sb.append(ALPHABET[b and 0x3F])
            i += 3
        }
        val remaining = bytes.size - i
        // One leftover byte holds 8 bits, enough for two symbols, so two pads follow. Two leftover
        // bytes give three symbols and one pad.
        if (remaining == 1) {
            val b = (bytes[i].toInt() and 0xFF) shl 16
            sb.append(ALPHABET[(b ushr 18) and 0x3F])
            sb.append(ALPHABET[(b ushr 12) and 0x3F])
            sb.append("$PAD$PAD")
        } else if (remaining == 2) {
            val b = ((bytes[i].toInt() and 0xFF) shl 16) or
                ((bytes[i + 1].toInt() and 0xFF) shl 8)
            sb.append(ALPHABET[(b ushr 18) and 0x3F])
            sb.append(ALPHABET[(b ushr 12) and 0x3F])
            sb.append(ALPHABET[(b ushr 6) and 0x3F])
            sb.append(PAD)
        }
        return sb.toString()
    }

    /**
     * Decodifica base64. Tolera espacios y saltos de línea, pero rechaza
     * caracteres que no pertenezcan al alfabeto.
     */
    fun decode(text: String): ByteArray {
        val clean = text.filter { !it.isWhitespace() }
        if (clean.isEmpty()) return ByteArray(0)

        val rawLength = clean.length
        // After whitespace removal the input must be whole 4-character groups.
        require(rawLength % 4 == 0) { "base64 de longitud invalida" }

        var len = rawLength
        while (len > 0 && clean[len - 1] == PAD) len--
        val padCount = rawLength - len
        require(padCount <= 2) { "base64 con relleno invalido" }

        // Each group yields 3 bytes, minus one per pad. For example, "QQ==" gives 1*3-2 = 1 byte.
        val out = ByteArray(rawLength / 4 * 3 - padCount)
        var outIndex = 0
        var i = 0
        while (i < rawLength) {
            var value = 0
            for (j in 0 until 4) {
                val c = clean[i + j]
                value = value shl 6
                // A pad adds zero bits but still shifts, so the group's bits stay aligned.
                if (c != PAD) value = value or symbol(c)
            }
            // The bounds checks drop the bytes that come only from padding in the final group.
            if (outIndex < out.size) { out[outIndex++] = ((value ushr 16) and 0xFF).toByte() }
            if (outIndex < out.size) { out[outIndex++] = ((value ushr 8) and 0xFF).toByte() }
            if (outIndex < out.size) { out[outIndex++] = (value and 0xFF).toByte() }
            i += 4
        }
        return out
    }

    private fun symbol(c: Char): Int {
        val code = c.code
        // Codes outside the ASCII table or absent from the alphabet give -1, and require then
        // throws IllegalArgumentException.
        val value = if (code < DECODE_TABLE.size) DECODE_TABLE[code] else -1
        require(value >= 0) { "caracter no valido en base64: $c" }
        return value
    }
}
