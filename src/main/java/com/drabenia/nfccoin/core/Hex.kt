package com.drabenia.nfccoin.core

/** Hexadecimal en mayusculas, como se muestran y comparan los UID. */
object Hex {
    private const val DIGITS = "0123456789ABCDEF"

    fun encode(bytes: ByteArray): String = encode(bytes, "")

    fun encode(bytes: ByteArray, separator: String): String =
        bytes.joinToString(separator) { b ->
            val v = b.toInt() and 0xFF
            "${DIGITS[v shr 4]}${DIGITS[v and 0x0F]}"
        }

    /** Admite mayusculas y minusculas; una longitud impar o un caracter no hex falla. */
    fun decode(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "Hex de longitud impar: ${hex.length}" }
        return ByteArray(hex.length / 2) { i ->
            val hi = Character.digit(hex[2 * i], 16)
            val lo = Character.digit(hex[2 * i + 1], 16)
            require(hi >= 0 && lo >= 0) { "Caracter no hexadecimal en la posicion ${2 * i}" }
            ((hi shl 4) or lo).toByte()
        }
    }

    /** Volcado de 4 bytes por linea, cada una con su pagina: "04: 03 1F D1 01". */
    fun dumpPages(firstPage: Int, bytes: ByteArray): String =
        bytes.toList().chunked(4).withIndex().joinToString("\n") { (i, page) ->
            "%02X: %s".format(firstPage + i, encode(page.toByteArray(), " "))
        }
}

/** Compara sin salir antes: el tiempo no depende de cuantos bytes coinciden. */
fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
    if (a.size != b.size) return false
    var diff = 0
    for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
    return diff == 0
}
