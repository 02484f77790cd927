package com.drabenia.nfccoin.print

/**
 * Comandos ESC/POS comunes a casi todas las impresoras térmicas.
 */
object EscPos {
    private const val ESC: Byte = 0x1B
    private const val GS: Byte = 0x1D

    /** ESC @ — Inicializa la impresora (resetea formato). */
    fun init(): ByteArray = byteArrayOf(ESC, 0x40)

    /** ESC t 19 — Selecciona code page 858 (con € y acentos latinos). */
    fun codePagePc858(): ByteArray = byteArrayOf(ESC, 0x74, 19)

    /** Imprime una línea de texto (añade LF al final). */
    fun line(text: String): ByteArray = encodePc858("$text\n")

    /** ESC d n — Avanza n líneas en blanco. */
    fun feed(lines: Int): ByteArray = byteArrayOf(ESC, 0x64, lines.toByte())

    /** GS V 0 — Corte de papel total. */
    fun cut(): ByteArray = byteArrayOf(GS, 0x56, 0x00)

    /** Codifica texto a bytes PC858; los caracteres sin equivalente se sustituyen por "?". */
    fun encodePc858(text: String): ByteArray =
        ByteArray(text.length) { i ->
            val code = text[i].code
            (if (code < 128) code else (PC858[text[i]] ?: '?'.code)).toByte()
        }

    // Caracteres Unicode (≥ 128) que PC858 codifica con un solo byte.
    private val PC858: Map<Char, Int> = mapOf(
        '€' to 0xD5, 'Ç' to 0x80, 'ü' to 0x81, 'é' to 0x82, 'â' to 0x83, 'ä' to 0x84,
        'à' to 0x85, 'ç' to 0x87, 'ê' to 0x88, 'ë' to 0x89, 'è' to 0x8A, 'ï' to 0x8B,
        'î' to 0x8C, 'Ä' to 0x8E, 'É' to 0x90, 'ô' to 0x93, 'ö' to 0x94, 'ò' to 0x95,
        'û' to 0x96, 'ù' to 0x97, 'Ö' to 0x99, 'Ü' to 0x9A, 'á' to 0xA0, 'í' to 0xA1,
        'ó' to 0xA2, 'ú' to 0xA3, 'ñ' to 0xA4, 'Ñ' to 0xA5, 'ª' to 0xA6, 'º' to 0xA7,
        '¿' to 0xA8, '¡' to 0xAD, 'Á' to 0xB5, 'À' to 0xB7, 'È' to 0xD4, 'Í' to 0xD6,
        'Ï' to 0xD8, 'Ó' to 0xE0, 'Ò' to 0xE3, 'Ú' to 0xE9, '·' to 0xFA,
    )

    /** Decodificación inversa PC858 → Unicode (para vista previa de tickets simulados). */
    private val PC858_INVERSE: Map<Int, Char> = PC858.entries.associate { (uni, b) -> b to uni }

    /** Reconstruye el texto de un ticket ESC/POS para mostrarlo en el simulador. */
    fun decodeForPreview(bytes: ByteArray): String {
        val sb = StringBuilder()
        var i = 0
        // Byte is signed; masking gives 0..255 so 0xD5 compares as 213, not -43.
        fun ub(idx: Int): Int = bytes[idx].toInt() and 0xFF
        // The bound check lets lookahead run past the end without throwing.
        fun isCmd(idx: Int) = idx < bytes.size && ub(idx) == ESC.toInt()
        while (i < bytes.size) {
            val b = ub(i)
            // Secuencias ESC: se saltan sin producir texto
            if (isCmd(i)) {
                // A trailing lone ESC gives null here, skips 2 and ends the loop.
                val cmd = bytes.getOrNull(i + 1)?.let { it.toInt() and 0xFF }
                // ESC d and ESC t carry one parameter byte; every other ESC is taken as two bytes,
                // as ESC @ is.
                i += when (cmd) {
                    0x64 -> 3        // ESC d n → avance de líneas
                    0x74 -> 3        // ESC t n → code page
                    else -> 2
                }
                continue
            }
            // GS V 0 → corte: ignorar (no produce texto)
            if (b == GS.toInt()) { i += 3; continue }
            // Bloque de texto: copia hasta LF, nuevo comando ESC/GS o final
            var end = i
            // Text stops at LF, ESC or GS so command parameter bytes are never shown as
            // characters.
            while (end < bytes.size &&
                bytes[end].toInt() != 0x0A && !isCmd(end) && ub(end) != GS.toInt()
            ) end++
            sb.append(decodePc858(bytes, i, end - i))
            // The LF is consumed as a newline; any other stop leaves the command for the next
            // pass.
            if (end < bytes.size && bytes[end].toInt() == 0x0A) { sb.append('\n'); i = end + 1 } else i = end
        }
        // Drops blank lines at both ends, such as the final line's LF.
        return sb.toString().trim('\n')
    }

    private fun decodePc858(bytes: ByteArray, start: Int, len: Int): String {
        val sb = StringBuilder()
        for (k in start until start + len) {
            val v = bytes[k].toInt() and 0xFF
            // Mapped characters round-trip with encodePc858; other high bytes show as '?'.
            sb.append(if (v < 128) v.toChar() else (PC858_INVERSE[v] ?: '?'))
        }
        return sb.toString()
    }

    /**
     * Construye un ticket de venta simple (cabecera, una línea por cada elemento de [lines] y total).
     */
    fun quickSaleReceipt(eventName: String, lines: List<String>, totalLabel: String): ByteArray {
        val buffer = mutableListOf<Byte>()
        fun add(bytes: ByteArray) = buffer.addAll(bytes.toList())
        // init() resets format, so the code page must be selected after it.
        add(init())
        add(codePagePc858())
        add(line(eventName))
        add(line("------------------------------"))
        lines.forEach { add(line(it)) }
        add(line("------------------------------"))
        add(line(totalLabel))
        add(feed(3))
        add(cut())
        return buffer.toByteArray()
    }
}
