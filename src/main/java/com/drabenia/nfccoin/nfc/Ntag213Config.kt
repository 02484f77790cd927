package com.drabenia.nfccoin.nfc

/**
 * Constantes y helpers del bloque de configuracion del NTAG213:
 *
 *   `CFG0`  pag 0x29  byte 0 = MIRROR, byte 1 = RFUI, byte 2 = MIRROR_PAGE, byte 3 = AUTH0
 *   `CFG1`  pag 0x2A  byte 0 = ACCESS, byte 1-3 RFUI
 *   `PWD`   pag 0x2B  4 bytes
 *   `PACK`  pag 0x2C  2 bytes, el tag devuelve este valor al autenticar
 *
 * AUTH0 = primera pagina protegida por password.
 * Si AUTH0 = 0xFF NO HAY proteccion alguna.
 * Con ACCESS.PROT = 1 se protege lectura+escritura, con ACCESS.PROT = 0 solo escritura.
 *
 * CFGLCK en ACCESS.bit6 hace permanentes las paginas de configuracion.
 */
object Ntag213Config {
    /** Pagina del PACK (password acknowledge). */
    const val PAGE_PACK: Int = 0x2C

    /** Pagina del password del usuario (4 bytes). */
    const val PAGE_PWD: Int = 0x2B

    /** Paginas de lock estatico y CC (0x02-0x03): NUNCA se escriben, ni re-escritura identica. */
    const val PAGE_STATIC_LOCK: Int = 0x02
    const val PAGE_CC: Int = 0x03

    /** Pagina de lock dinamico. */
    const val PAGE_DYNAMIC_LOCK: Int = 0x28

    /** Paginas que este driver NO TOCA NUNCA, aun con autenticacion: mandan los lock bits. */
    val FORBIDDEN_PAGES: Set<Int> = setOf(PAGE_STATIC_LOCK, PAGE_CC, PAGE_DYNAMIC_LOCK)

    /** Bits del byte ACCESS (CFG1, byte 0) del NTAG213. */
    const val ACCESS_BIT_PROT: Int = 0x80 // 1 = lectura+escritura con password, 0 = solo escritura
    const val ACCESS_BIT_CFGLCK: Int = 0x40
    const val ACCESS_BIT_RFUI: Int = 0x20
    const val ACCESS_BIT_NFC_CNT_EN: Int = 0x10
    const val ACCESS_BIT_NFC_CNT_PWD_PROT: Int = 0x08
    /**
     * AUTHLIM uses the low 3 bits of ACCESS, so its only values are 0..7.
     */
    const val ACCESS_MASK_AUTHLIM: Int = 0x07

    /** Valor "sin password" en AUTH0. */
    const val AUTH0_DISABLED: Int = 0xFF

    /** AUTHLIM = 0 significa que NO HAY LIMITE de intentos fallidos. */
    const val AUTHLIM_UNLIMITED: Int = 0

    /** Pagina de configuracion CFG0. Byte 2 MIRROR_PAGE y byte 3 AUTH0. */
    const val PAGE_CFG0: Int = 0x29
    const val CFG0_OFFSET_MIRROR: Int = 0
    const val CFG0_OFFSET_RFUI: Int = 1
    const val CFG0_OFFSET_MIRROR_PAGE: Int = 2
    const val CFG0_OFFSET_AUTH0: Int = 3

    /** Pagina de configuracion CFG1. Byte 0 = ACCESS. */
    const val PAGE_CFG1: Int = 0x2A
    const val CFG1_OFFSET_ACCESS: Int = 0

    /**
     * Combina CFG0 existente con un nuevo AUTH0. Mantiene MIRROR, RFUI, MIRROR_PAGE intactos.
     * Si `auth0` cae fuera de 0x00..0xFF lanza `IllegalArgumentException`.
     */
    fun buildCfg0(currentCfg0: ByteArray, auth0: Int): ByteArray {
        require(currentCfg0.size == 4) { "CFG0 must be 4 bytes" }
        // The range check comes before toByte(). Without it, a value such as 0x1FF would wrap
        // silently to 0xFF and disable protection.
        require(auth0 in 0..0xFF) { "AUTH0 out of range: $auth0" }
        // The caller's array is copied, not modified. Example: 04 00 00 FF with auth0 0x10 becomes
        // 04 00 00 10.
        return currentCfg0.copyOf().also { it[CFG0_OFFSET_AUTH0] = auth0.toByte() }
    }

    /**
     * Combina CFG1 con un ACCESS.PROT y un AUTHLIM coherentes. Mantiene el resto de ACCESS
     * (RFUI, NFC_CNT_EN, NFC_CNT_PWD_PROT) intacto y nunca activa CFGLCK; si CFGLCK ya
     * esta activo lanza `IllegalStateException`.
     *
     * `protectReads = false`: solo escritura protegida.
     *
     * `protectReads = true`: lectura + escritura protegidas. Tag inutilizable sin password.
     *
     * `authLim in 1..7`: limite de intentos fallidos de autenticacion.
     * `authLim = 0` deshabilita el limite.
     */
    fun buildCfg1(currentCfg1: ByteArray, protectReads: Boolean, authLim: Int): ByteArray {
        require(currentCfg1.size == 4) { "CFG1 must be 4 bytes" }
        require(authLim in 0..7) { "AUTHLIM must be 0..7, got $authLim" }
        val currentAccess = currentCfg1[CFG1_OFFSET_ACCESS].toInt() and 0xFF
        // This runs before any bit is computed, so a tag with CFGLCK already set never gets a new
        // CFG1 from this function.
        check(currentAccess and ACCESS_BIT_CFGLCK == 0) {
            "CFGLCK ya esta activo en este tag: las paginas de configuracion son inmutables"
        }
        // Mask 0xF8 clears the old AUTHLIM and keeps bits 7..3. Example: ACCESS 0x95 with authLim
        // 3 gives 0x93. With protectReads false, PROT is then cleared, giving 0x13.
        var newAccess = (currentAccess and 0xF8) or (authLim and ACCESS_MASK_AUTHLIM)
        newAccess = if (protectReads) {
            newAccess or ACCESS_BIT_PROT
        } else {
            newAccess and ACCESS_BIT_PROT.inv()
        }
        newAccess = newAccess and ACCESS_BIT_CFGLCK.inv() // refuerzo: NUNCA activo CFGLCK aqui.
        // Only the ACCESS byte changes. The three RFUI bytes of CFG1 are copied exactly as read.
        return currentCfg1.copyOf().also { it[CFG1_OFFSET_ACCESS] = newAccess.toByte() }
    }

    /** Construye la pagina PWD a escribir (4 bytes completos). */
    fun buildPwdPage(pwd: ByteArray): ByteArray {
        require(pwd.size == 4) { "PWD must be 4 bytes" }
        return pwd.copyOf()
    }

    /** Construye la pagina PACK a escribir (2 bytes + 2 bytes RFUI cero). */
    fun buildPackPage(pack: ByteArray): ByteArray {
        require(pack.size == 2) { "PACK must be 2 bytes" }
        // The two bytes after PACK are always written as zero, so the page is a full 4-byte WRITE
        // payload.
        return byteArrayOf(pack[0], pack[1], 0x00, 0x00)
    }

    /**
     * These accessors read fixed offsets without checking size. A CFG0 shorter than 4 bytes, or an
     * empty CFG1, throws ArrayIndexOutOfBoundsException.
     */
    fun auth0Of(cfg0: ByteArray): Int = cfg0[CFG0_OFFSET_AUTH0].toInt() and 0xFF
    fun accessOf(cfg1: ByteArray): Int = cfg1[CFG1_OFFSET_ACCESS].toInt() and 0xFF
    fun isConfigLocked(cfg1: ByteArray): Boolean = (accessOf(cfg1) and ACCESS_BIT_CFGLCK) != 0
    fun isReadProtected(cfg1: ByteArray): Boolean = (accessOf(cfg1) and ACCESS_BIT_PROT) != 0
    fun authLimOf(cfg1: ByteArray): Int = accessOf(cfg1) and ACCESS_MASK_AUTHLIM

    /** Descripcion humana del estado de proteccion del tag. */
    fun describeAccess(cfg0: ByteArray, cfg1: ByteArray): String {
        val auth0 = auth0Of(cfg0)
        val protLabel = when {
            // AUTH0 = 0xFF is checked first, so the PROT bit is reported only when AUTH0 actually
            // enables protection.
            auth0 == AUTH0_DISABLED -> "sin proteccion (AUTH0=0xFF)"
            isReadProtected(cfg1) -> "lectura+escritura protegidas desde pagina 0x%02X".format(auth0)
            else -> "escritura protegida desde pagina 0x%02X".format(auth0)
        }
        val lckLabel = if (isConfigLocked(cfg1)) "1 (BLOQUEADO)" else "0"
        return "$protLabel, AUTHLIM=${authLimOf(cfg1)}, CFGLCK=$lckLabel"
    }
}
