package com.drabenia.nfccoin.nfc

import com.drabenia.nfccoin.core.CoinException
import com.drabenia.nfccoin.core.CoinLayout
import com.drabenia.nfccoin.core.Hex
import com.drabenia.nfccoin.core.constantTimeEquals

/**
 * Simulador de moneda NTAG213 para pruebas sin hardware.
 *
 * Mantiene 45 páginas de 4 bytes en memoria (lógica NTAG213). Permite inyectar
 * fallos (escritura fallida, retiro a mitad de escritura, PWD incorrecta,
 * corrupción de bytes).
 */
class FakeCoinTag(
    private val uid: ByteArray = DEFAULT_UID,
    initialAuth0: Int = 0xFF,
) : CoinTag {

    companion object {
        const val PAGE_COUNT = 45
        const val UID_SIZE = 7

        /**
         * A getter builds a fresh array on every access, so a test that mutates one default UID
         * cannot alter the next one.
         */
        val DEFAULT_UID: ByteArray
            get() = byteArrayOf(
                0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66.toByte(),
            )

        /**
         * Takes Ints so literals above 0x7F need no toByte. Each value keeps only its low byte.
         */
        fun uidOf(vararg bytes: Int): ByteArray =
            ByteArray(bytes.size) { bytes[it].toByte() }
    }

    override val technologyName: String = "FakeCoinTag (simulador NTAG213)"
    override val maxTransceiveLength: Int = 253

    /** Memoria completa de 45 páginas. */
    val memory: Array<ByteArray> = Array(PAGE_COUNT) { ByteArray(4) }

    /** ¿La dirección ya fue autenticada con PWD correcta en esta sesión? */
    var authenticated: Boolean = false
        private set

    /** ¿Se cerró la conexión con close()? */
    var closed: Boolean = false
        private set

    /** Número de escrituras exitosas (para escenarios de fallo). */
    var writeCount: Int = 0
        private set

    /** Número de lecturas (incluye las rechazadas por protección de lectura). */
    var readCount: Int = 0
        private set

    /** Número de intentos de autenticación fallida. */
    var failedAuthAttempts: Int = 0
        private set

    init {
        require(uid.size == UID_SIZE) { "NTAG213 UID is 7 bytes" }

        // Páginas 0-2 replican el layout NTAG213:
        //   uid = page0[0..2] || page1[0..3] || page2[0..3]
        //   page0[3] = BCC0 = 0x88 ^ uid[0] ^ uid[1] ^ uid[2]
        //   page2[1] = internal = 0x48
        //   page2[0] = BCC1 = uid[3] ^ uid[4] ^ uid[5] ^ uid[6]
        memory[0][0] = uid[0]
        memory[0][1] = uid[1]
        memory[0][2] = uid[2]
        // 0x88 is folded in as the cascade tag byte, as the NTAG21x BCC0 check requires.
        memory[0][3] = (0x88 xor uid[0].toInt() xor uid[1].toInt() xor uid[2].toInt()).toByte()
        memory[1][0] = uid[3]
        memory[1][1] = uid[4]
        memory[1][2] = uid[5]
        memory[1][3] = uid[6]
        memory[2][0] = (uid[3].toInt() xor uid[4].toInt() xor uid[5].toInt() xor uid[6].toInt()).toByte()
        memory[2][1] = 0x48 // internal / lock0
        // Page 3 es el CC esperado de NTAG213. [initialAuth0] fija AUTH0
        // (página 41, byte 3) y la página 42 arranca sin protección de lectura.
        CoinLayout.EXPECTED_CC_NTAG213.copyInto(memory[3])
        // The default 0xFF lies beyond the last page (44), so nothing needs authentication until a
        // test lowers AUTH0.
        memory[Ntag213Config.PAGE_CFG0][Ntag213Config.CFG0_OFFSET_AUTH0] = initialAuth0.toByte()
        // Bit 0x80 of this byte turns on read protection. See isReadProtected.
        memory[Ntag213Config.PAGE_CFG1][Ntag213Config.CFG1_OFFSET_ACCESS] = 0x00

        // PWD y PACK quedan en cero.
    }

    // --- Comandos de bajo nivel --------------------------------------------

    override suspend fun getUid(): ByteArray = uid.copyOf()

    override suspend fun getVersion(): ByteArray? =
        byteArrayOf(0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03)

    override suspend fun authenticate(password: ByteArray): Boolean {
        checkPresent()
        require(password.size == 4) { "PWD debe tener 4 bytes" }
        // A wrong password also clears an earlier successful authentication.
        return if (constantTimeEquals(password, memory[Ntag213Config.PAGE_PWD])) {
            authenticated = true
            true
        } else {
            failedAuthAttempts++
            authenticated = false
            false
        }
    }

    override suspend fun authenticate(password: ByteArray, expectedPack: ByteArray): Boolean {
        // The session state comes from the PWD check alone. A PACK mismatch only changes the
        // return value.
        if (!authenticate(password)) return false
        val pack = memory[Ntag213Config.PAGE_PACK].copyOfRange(0, 2)
        return constantTimeEquals(pack, expectedPack)
    }

    override suspend fun readPage(page: Int): ByteArray {
        checkPresent()
        require(page in 0 until PAGE_COUNT) { "Pagina fuera de rango: $page" }
        readCount++
        // Con la protección de lectura activa, las páginas desde AUTH0
        // requieren autenticación previa.
        if (isReadProtected() && page >= auth0() && !authenticated) {
            throw CoinException.AuthenticationFailed(
                "Lectura protegida en la pagina 0x%02X".format(page)
            )
        }
        // PWD se lee como ceros; PACK oculta sus dos primeros bytes.
        return when (page) {
            Ntag213Config.PAGE_PWD -> ByteArray(4)
            Ntag213Config.PAGE_PACK -> {
                val stored = memory[page]
                byteArrayOf(0, 0, stored[2], stored[3])
            }
            else -> memory[page].copyOf()
        }
    }

    override suspend fun writePage(page: Int, data: ByteArray) {
        checkPresent()
        require(page !in Ntag213Config.FORBIDDEN_PAGES) {
            "Escritura prohibida en la pagina 0x%02X".format(page)
        }
        require(page in 0 until PAGE_COUNT) { "Pagina fuera de rango: $page" }
        require(data.size == 4) { "WRITE necesita 4 bytes" }
        // Pages 0-3 (UID, lock bytes, CC) are never writable here, even after authentication.
        require(page >= 4) {
            "Pagina de solo lectura: 0x%02X".format(page)
        }

        // Escrituras por encima de AUTH0 requieren autenticación previa.
        if (page >= auth0() && !authenticated) {
            throw CoinException.TagCommunication(
                "El tag rechazo la escritura en la pagina 0x%02X (no autenticado)".format(page)
            )
        }

        // Inyectar fallo a mitad de los writes.
        failWriteAfter?.let { if (writeCount >= it) {
            removed = true
            throw CoinException.TagRemovedDuringWrite(
                "Simulacion: moneda retirada en la pagina 0x%02X".format(page)
            )
        } }

        data.copyInto(memory[page])
        // Only writes that reach memory are counted.
        writeCount++
    }

    override suspend fun isPresent(): Boolean = !removed && !closed

    override suspend fun probeUidWritable(): Boolean = false

    override suspend fun close() {
        closed = true
        // reopen does not restore this, so a new authenticate is needed after closing.
        authenticated = false
    }

    // --- Configuración de fallos (pruebas) ---------------------------------

    /** Si no es null, tras esas N escrituras simula que la moneda se retiró. */
    var failWriteAfter: Int? = null

    /** Simula que la moneda ya fue retirada (aunque no se llame a close). */
    var removed: Boolean = false

    /**
     * Skips presence, protection and counters. Pages outside 0..44 throw
     * ArrayIndexOutOfBoundsException.
     */
    fun peek(firstPage: Int, pageCount: Int): ByteArray {
        val out = ByteArray(pageCount * 4)
        for (i in 0 until pageCount) {
            memory[firstPage + i].copyInto(out, i * 4)
        }
        return out
    }

    /**
     * Reescribe información de memoria (usado por pruebas para conjurar
     * estados heredados/corrompidos sin pasar por la validación del flujo).
     */
    fun poke(firstPage: Int, bytes: ByteArray) {
        // Like peek, this ignores presence, AUTH0 and the forbidden pages.
        require(bytes.size % 4 == 0) { "Debe ser multiplo de pagina" }
        val pages = bytes.size / 4
        for (i in 0 until pages) {
            bytes.copyInto(memory[firstPage + i], 0, i * 4, (i + 1) * 4)
        }
    }

    fun corruptByte(page: Int, offsetInPage: Int, mask: Int = 0x01) {
        // XOR with the same mask twice restores the byte.
        memory[page][offsetInPage] = (memory[page][offsetInPage].toInt() xor mask).toByte()
    }

    fun reopen() {
        closed = false
        removed = false
        // Memory and counters survive reopen, so totals accumulate across sessions.
        failWriteAfter = null
    }

    /**
     * Covers pages 4 through 39: 36 pages, 144 bytes.
     */
    fun dumpUserMemory(): String =
        Hex.dumpPages(
            CoinLayout.USER_FIRST_PAGE,
            peek(CoinLayout.USER_FIRST_PAGE, CoinLayout.USER_PAGE_COUNT),
        )

    /**
     * Masked so that 0xFF reads as 255, not -1.
     */
    private fun auth0(): Int = memory[Ntag213Config.PAGE_CFG0][Ntag213Config.CFG0_OFFSET_AUTH0].toInt() and 0xFF

    private fun isReadProtected(): Boolean =
        (memory[Ntag213Config.PAGE_CFG1][Ntag213Config.CFG1_OFFSET_ACCESS].toInt() and Ntag213Config.ACCESS_BIT_PROT) != 0

    private fun checkPresent() {
        if (removed) throw CoinException.TagRemovedDuringWrite("Simulacion: la moneda no esta presente")
        if (closed) throw CoinException.TagCommunication("Simulacion: conexion cerrada")
    }
}
