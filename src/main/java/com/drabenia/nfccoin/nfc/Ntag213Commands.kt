package com.drabenia.nfccoin.nfc

/**
 * Catalogo de comandos NTAG213.
 *
 * Reglas clave para no estropear el tag:
 * - El modelo NTAG213 solo ocupa paginas 0x00 .. 0x2C (45 paginas, 180 bytes).
 * - Toda pagina pedida se valida contra {@link MAX_PAGE} al construir el comando.
 */
object Ntag213Commands {

    /** Ultima pagina direccionable del modelo NTAG213. */
    const val MAX_PAGE: Int = 0x2C

    /** Tamano de un READ: 16 bytes = 4 paginas. */
    const val READ_RESPONSE_SIZE: Int = 16
    /**
     * Derived value: a READ returns 16 bytes, which is 4 pages at 4 bytes per page.
     */
    const val READ_PAGE_COUNT: Int = 4

    /** Tamano del password del NTAG213 (1 pagina = 4 bytes) y de su PACK. */
    const val PWD_SIZE: Int = 4
    const val PACK_SIZE: Int = 2

    /** Tamano de la respuesta del GET_VERSION. */
    const val VERSION_RESPONSE_SIZE: Int = 8

    /** Byte 6 del GET_VERSION (storage size) de un NTAG213. */
    const val STORAGE_SIZE_NTAG213: Int = 0x0F

    /**
     * ACK de 4 bits emitido por el NTAG213: `0x0A` = ACK, `0x00` = NAK.
     *
     * La lectora puede recibir el ACK recortado, por eso la respuesta VACIA se tolera
     * como ACK; la escritura real se comprueba releyendo la pagina.
     */
    const val ACK: Byte = 0x0A

    /** Opcodes de NTAG21x. */
    const val CMD_GET_VERSION: Byte = 0x60
    const val CMD_READ: Byte = 0x30
    const val CMD_FAST_READ: Byte = 0x3A
    const val CMD_WRITE: Byte = 0xA2.toByte()
    const val CMD_READ_CNT: Byte = 0x39
    const val CMD_PWD_AUTH: Byte = 0x1B

    /** Vendor ID byte 1 del GET_VERSION: 0x04 = NXP. */
    const val VENDOR_NXP: Int = 0x04

    /** Product type byte 2 del GET_VERSION: 0x04 = NTAG. */
    const val PRODUCT_TYPE_NTAG: Int = 0x04

    /** Storage size byte 6 del GET_VERSION para los otros modelos de la familia. */
    const val STORAGE_SIZE_NTAG215: Int = 0x11 // 504 bytes
    const val STORAGE_SIZE_NTAG216: Int = 0x13 // 888 bytes

    /** `READ` (0x30): 16 bytes = 4 paginas a partir de [page]. */
    fun read(page: Int): ByteArray {
        requirePage(page)
        // Pages were checked to be in 0..0x2C, which is below 0x80, so toByte() keeps the page
        // number unchanged with no sign wrap.
        return byteArrayOf(CMD_READ, page.toByte())
    }

    /** `FAST_READ` (0x3A): lee el rango `[startPage..endPage]` completo. */
    fun fastRead(startPage: Int, endPage: Int): ByteArray {
        requirePage(startPage)
        requirePage(endPage)
        // Both ends are range-checked first. For example, 0x10..0x13 returns 4 pages, which is 16
        // bytes.
        require(endPage >= startPage) { "FAST_READ end page must be >= start page" }
        return byteArrayOf(CMD_FAST_READ, startPage.toByte(), endPage.toByte())
    }

    /**
     * `WRITE` (0xA2): exactamente 4 payload bytes. No admite menos. Cualquier escritura
     * debe ir seguida de un READ de la pagina.
     */
    fun write(page: Int, data: ByteArray): ByteArray {
        requirePage(page)
        // A payload of any other size throws IllegalArgumentException before a command is built.
        // Extra bytes are never silently dropped.
        require(data.size == 4) { "WRITE payload must be exactly 4 bytes, got ${data.size}" }
        return byteArrayOf(CMD_WRITE, page.toByte(), data[0], data[1], data[2], data[3])
    }

    /** `PWD_AUTH` (0x1B): exactamente `PWD_SIZE` bytes. La comprobacion del PACK la cubre el caller. */
    fun pwdAuth(pwd: ByteArray): ByteArray {
        require(pwd.size == PWD_SIZE) { "PWD must be exactly 4 bytes" }
        return byteArrayOf(CMD_PWD_AUTH, pwd[0], pwd[1], pwd[2], pwd[3])
    }

    /** `GET_VERSION` (0x60): sin argumentos; responde 8 bytes de identidad. */
    fun getVersion(): ByteArray = byteArrayOf(CMD_GET_VERSION)

    /** `READ_CNT` (0x39) sobre el contador 2. */
    fun readCounter(): ByteArray = byteArrayOf(CMD_READ_CNT, 0x02)

    /**
     * Interpreta la respuesta de `READ`: AQUI se exige la trama completa de 16 bytes. La de
     * `FAST_READ` trae 4 bytes por pagina del rango y no pasa por aqui. Para `WRITE`/`PWD_AUTH`
     * se usa {@link isAck}.
     */
    fun parseReadResponse(response: ByteArray): ByteArray {
        // A reply shorter than 16 bytes throws IllegalArgumentException. A longer reply is cut to
        // its first 16 bytes.
        require(response.size >= READ_RESPONSE_SIZE) {
            "READ response too short: ${response.size} bytes"
        }
        return response.copyOfRange(0, READ_RESPONSE_SIZE)
    }

    /**
     * Reconoce el `ACK` (4 bits `0xA` en el nibble BAJO) del NTAG213.
     *
     * Solo se mira el nibble bajo de una respuesta de un byte; el alto se ignora. La
     * respuesta VACIA cuenta como ACK: la verificacion del grabado la hace quien relee
     * la pagina, no esta comprobacion.
     */
    fun isAck(response: ByteArray?): Boolean =
        when {
            response == null -> false
            response.isEmpty() -> true // el ACK de 4 bits se caio de la trama
            // A reply of two or more bytes is rejected, even when its first byte has 0xA in the
            // low nibble.
            response.size != 1 -> false
            (response[0].toInt() and 0x0F) == (ACK.toInt() and 0x0F) -> true
            else -> false
        }

    /** `PWD_AUTH` (0x1B) devuelve PACK de 2 bytes en exito. */
    fun parsePwdAuthResponse(response: ByteArray): ByteArray {
        // Only the first 2 bytes are returned as PACK. Any trailing bytes are ignored.
        require(response.size >= PACK_SIZE) {
            "PWD_AUTH response too short: ${response.size}"
        }
        return response.copyOfRange(0, PACK_SIZE)
    }

    private fun requirePage(page: Int) {
        // Throws IllegalArgumentException with the page shown in hex, for example "Page 0x2D is
        // outside...".
        require(page in 0..MAX_PAGE) {
            "Page 0x%02X is outside the NTAG213 address space".format(page)
        }
    }

    /** NTAG213 de NXP segun VENDOR, TYPE y SIZE del GET_VERSION. */
    fun isNtag213(version: ByteArray?): Boolean = version != null && version.size >= VERSION_RESPONSE_SIZE &&
        version[1].toInt() and 0xFF == VENDOR_NXP &&
        version[2].toInt() and 0xFF == PRODUCT_TYPE_NTAG &&
        version[6].toInt() and 0xFF == STORAGE_SIZE_NTAG213

    /** Si el byte de tamano declara el mapa de memoria NTAG213; null si la version no es valida. */
    fun usesNtag213MemoryMap(version: ByteArray?): Boolean? =
        version?.takeIf { it.size >= VERSION_RESPONSE_SIZE }?.let { it[6].toInt() and 0xFF == STORAGE_SIZE_NTAG213 }

    /** Nombre decodificado del byte de tamaño de `GET_VERSION`; null para un byte desconocido o inválido. */
    fun declaredModelName(version: ByteArray?): String? = when (version?.takeIf { it.size >= VERSION_RESPONSE_SIZE }?.get(6)?.toInt()?.and(0xFF)) {
        // Only byte 6 is checked here. The vendor is not, so a tag from another vendor with size
        // byte 0x0F is still named NTAG213.
        STORAGE_SIZE_NTAG213 -> "NTAG213"
        STORAGE_SIZE_NTAG215 -> "NTAG215"
        STORAGE_SIZE_NTAG216 -> "NTAG216"
        else -> null
    }

    /** Vendor code en hexadecimal; null si la version no es valida. */
    fun vendorHex(version: ByteArray?): String? = version?.takeIf { it.size >= VERSION_RESPONSE_SIZE }?.let {
        "0x%02X".format(it[1].toInt() and 0xFF)
    }

    /** Equivale a [isNtag213]. */
    fun isQualifiedModel(version: ByteArray?): Boolean = isNtag213(version)

    /** Descripción del fabricante y del tamaño declarado por `GET_VERSION`. */
    fun describeModel(version: ByteArray?): String {
        // The response must have all 8 bytes. A shorter or null response gives a fixed label
        // instead of throwing.
        if (version == null || version.size < VERSION_RESPONSE_SIZE) return "desconocido"
        val vendor = version[1].toInt() and 0xFF
        val size = version[6].toInt() and 0xFF
        val kind = when (size) {
            STORAGE_SIZE_NTAG213 -> "144 B"
            STORAGE_SIZE_NTAG215 -> "504 B"
            STORAGE_SIZE_NTAG216 -> "888 B"
            else -> "tamano desconocido"
        }
        // vendorHex cannot return null here because the length was already checked. For example,
        // vendor 0x53 produces "compatible de 0x53 (...)".
        return if (vendor == VENDOR_NXP) {
            "NTAG NXP ($kind)"
        } else {
            "compatible de ${vendorHex(version)} ($kind)"
        }
    }
}
