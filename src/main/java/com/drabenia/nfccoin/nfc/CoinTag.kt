package com.drabenia.nfccoin.nfc

/**
 * Abstracción mínima sobre una etiqueta NFC sin contactos tipo NTAG21x.
 *
 * Trabaja siempre a nivel de **página** (4 bytes). El simulador (FakeCoinTag)
 * emula la memoria en RAM.
 *
 * Las operaciones son `suspend` y señalan los fallos lanzando excepciones
 * (por ejemplo [com.drabenia.nfccoin.core.CoinException]).
 */
interface CoinTag {

    /** Tipo de tecnología. Para logs. */
    val technologyName: String get() = "unknown"

    /** Tamaño máximo que acepta transceive en este tag/adapter, en bytes. */
    val maxTransceiveLength: Int get() = 0

    /** Lee el UID real del tag (lo entrega el stack, no necesita autenticación). */
    suspend fun getUid(): ByteArray

    /**
     * Devuelve los bytes de versión con GET_VERSION, si este transport soporta tag-level.
     * Para NTAG213 suele comenzar con vendor 0x04. Por defecto devuelve null.
     */
    suspend fun getVersion(): ByteArray? = null

    /**
     * Autentica con PWD_AUTH usando los 4 bytes de PWD. Devuelve true si autenticó.
     */
    suspend fun authenticate(password: ByteArray): Boolean

    /** Autentica y compara el PACK en una sola llamada, para validarlo. */
    suspend fun authenticate(password: ByteArray, expectedPack: ByteArray): Boolean

    /**
     * READ de una página; NTAG213 suele devolver 16 bytes (4 páginas consecutivas),
     * pero el contrato público sigue siendo página a página.
     */
    suspend fun readPage(page: Int): ByteArray

    /** Lee páginas consecutivas. Por defecto implementación naive sobre [readPage]. */
    suspend fun readPages(firstPage: Int, pageCount: Int): ByteArray {
        // Each page costs its own readPage call, so N pages mean N round trips. A pageCount of 0
        // returns an empty array.
        val out = ByteArray(pageCount * 4)
        for (i in 0 until pageCount) {
            val page = readPage(firstPage + i)
            // Page i lands at offset i*4. For example, firstPage 4 with pageCount 3 gives 12 bytes
            // covering pages 4, 5 and 6, in order.
            page.copyInto(out, i * 4)
        }
        return out
    }

    /** Escribe una página. Lanza una excepción si la escritura es inválida. */
    suspend fun writePage(page: Int, data: ByteArray)

    /** Indica si la moneda sigue presente (útil para detectar retiro). */
    suspend fun isPresent(): Boolean

    /**
     * Prueba NO destructiva del perfil UID/OTP solo cuando una capa externa lo
     * implemente. NTAG213 no siempre distingue UID/OTP por GET_VERSION.
     */
    suspend fun probeUidWritable(): Boolean? = null

    /** Cierra la conexión. */
    suspend fun close()
}
