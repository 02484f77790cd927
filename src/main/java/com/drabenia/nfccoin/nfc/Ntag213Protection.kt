package com.drabenia.nfccoin.nfc

import com.drabenia.nfccoin.core.CoinException
import com.drabenia.nfccoin.core.Hex
import com.drabenia.nfccoin.crypto.CoinKeys
import kotlinx.coroutines.CancellationException

/**
 * Capa de alto nivel sobre [Ntag213Config]: opera contra un [CoinTag] en vivo.
 *
 * Lee y escribe las paginas 0x29 (CFG0, con AUTH0), 0x2A (CFG1, con ACCESS), 0x2B (PWD) y
 * 0x2C (PACK), y deja VERIFICADA LA COHERENCIA de la configuracion (los valores leidos de vuelta
 * coinciden con lo escrito). CFGLCK jamas se activa, asi que la proteccion sigue siendo
 * reversible estableciendo AUTH0 en FFh.
 */
object Ntag213Protection {

    /** Pagina con los bytes de bloqueo estatico. */
    const val STATIC_LOCK_PAGE = 0x02
    /** Pagina con los bytes de bloqueo dinamico. */
    const val DYNAMIC_LOCK_PAGE = 0x28

    /** Snapshot completo de la proteccion del tag. */
    data class ProtectionStatus(
        val cfg0: ByteArray,
        val cfg1: ByteArray,
        /** Primera pagina protegida. */
        val auth0: Int,
        /** Para diagnostico: ACCESS completo (bits crudos). */
        val access: Int,
        /** Proteccion de lectura armada. */
        val readProtected: Boolean,
        /** CFGLCK activo: la configuracion es inmutable para siempre. */
        val configLocked: Boolean,
        /** Intentos fallidos permitidos antes de bloquear PWD_AUTH. */
        val authLim: Int,
    ) {
        /** AUTH0 protege desde la primera pagina de usuario (0x04) o antes. */
        val writeProtectionActive: Boolean get() = auth0 <= 0x04

        /** AUTH0 protege desde la pagina 0x0E o antes. */
        val protectsApplicationPages: Boolean get() = auth0 <= 0x0E

        /**
         * Two snapshots read from the same tag are never equal. Do not compare them to detect a
         * change, or use them as map keys.
         */
        fun describe(): String = Ntag213Config.describeAccess(cfg0, cfg1)

        // Igualdad por identidad: los ByteArray no se comparan por contenido.
        override fun equals(other: Any?): Boolean = this === other

        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /**
     * Lee el estado completo de la proteccion desde CFG0 (0x29) y CFG1 (0x2A).
     */
    suspend fun readProtectionStatus(tag: CoinTag): ProtectionStatus {
        val cfg0 = tag.readPage(Ntag213Config.PAGE_CFG0)
        val cfg1 = tag.readPage(Ntag213Config.PAGE_CFG1)
        return ProtectionStatus(
            cfg0 = cfg0,
            cfg1 = cfg1,
            auth0 = Ntag213Config.auth0Of(cfg0),
            access = Ntag213Config.accessOf(cfg1),
            readProtected = Ntag213Config.isReadProtected(cfg1),
            configLocked = Ntag213Config.isConfigLocked(cfg1),
            authLim = Ntag213Config.authLimOf(cfg1),
        )
    }

    /**
     * Configura la proteccion de escritura y VERIFICA la coherencia del resultado.
     *
     * Orden: PWD, PACK, CFG1 y por ultimo CFG0 (AUTH0); la proteccion se arma en el ultimo paso,
     * con PWD/PACK ya escritos. Despues se relee todo y se comprueba PWD_AUTH con la clave.
     *
     * AUTH0 debe estar entre 0x04 y 0xFF: nunca protege paginas por debajo de la memoria de
     * usuario. CFGLCK queda PROHIBIDO: se rechaza de plano.
     *
     * @param allowConfigLock debe ser false; true se rechaza siempre (CFGLCK es irreversible).
     * @throws CoinException.InvalidTag si el tag ya tiene CFGLCK (su configuracion ya no cambia).
     * @throws CoinException.TagRemovedDuringWrite si la verificacion posterior no coincide (no se
     *   afirma "correcto" sin leerlo de vuelta).
     * @throws CoinException.AuthenticationFailed si PWD_AUTH no valida tras armar la proteccion.
     */
    @Throws(
        CoinException.AuthenticationFailed::class,
        CoinException.InvalidTag::class,
        CoinException.TagCommunication::class,
        CoinException.TagRemovedDuringWrite::class,
    )
    suspend fun configureTagProtection(
        tag: CoinTag,
        keys: CoinKeys,
        auth0: Int = 0x04,
        protectReads: Boolean = false,
        authLim: Int = 0,
        allowConfigLock: Boolean = false,
    ) {
        // This check runs before any tag access, so a true flag leaves the tag untouched. require
        // throws IllegalArgumentException, not one of the declared CoinException types.
        require(!allowConfigLock) {
            "CFGLCK jamas se activa: convertiria la configuracion del tag en irreversible"
        }
        // 0x04 protects from the first user page onward. 0xFF is the value disableTagProtection
        // writes to switch protection off.
        require(auth0 in 0x04..0xff) {
            "AUTH0 must not protect pages below user memory (got 0x%02X)".format(auth0)
        }
        // AUTHLIM is a three-bit field, hence 0..7.
        require(authLim in 0..7) { "AUTHLIM must be 0..7" }

        // CFG0 and CFG1 are read first so buildCfg0 and buildCfg1 start from the tag's existing
        // bytes. The CFGLCK check also happens before anything is written.
        val before = readProtectionStatus(tag)
        if (before.configLocked) {
            throw CoinException.InvalidTag(
                "El tag tiene CFGLCK activo: no se puede configurar la proteccion"
            )
        }

        // 1. PWD y PACK.
        tag.writePage(Ntag213Config.PAGE_PWD, Ntag213Config.buildPwdPage(keys.pwd))
        tag.writePage(Ntag213Config.PAGE_PACK, Ntag213Config.buildPackPage(keys.pack))

        // 2. CFG1 con PROT/AUTHLIM deseados.
        tag.writePage(Ntag213Config.PAGE_CFG1, Ntag213Config.buildCfg1(before.cfg1, protectReads, authLim))

        // 3. CFG0 al final: aqui queda armada la proteccion de escritura.
        tag.writePage(Ntag213Config.PAGE_CFG0, Ntag213Config.buildCfg0(before.cfg0, auth0))

        // Verificacion de coherencia leyendo de vuelta cada campo. With PROT set, CFG0 and CFG1
        // read back only after PWD_AUTH with the new password.
        if (protectReads) tag.authenticate(keys.pwd, keys.pack)
        val after = readProtectionStatus(tag)
        // By this point PWD, PACK, CFG1 and CFG0 have all been written, so a mismatch can leave
        // the tag partly configured. No rollback is attempted.
        if (after.auth0 != auth0) {
            throw CoinException.TagRemovedDuringWrite(
                "AUTH0 no quedo configurado (esperado 0x%02X, leido 0x%02X)"
                    .format(auth0, after.auth0)
            )
        }
        // Only AUTHLIM and PROT are compared, not the whole ACCESS byte. The raw ACCESS value goes
        // into the message for diagnosis.
        if (Ntag213Config.authLimOf(after.cfg1) != authLim ||
            Ntag213Config.isReadProtected(after.cfg1) != protectReads
        ) {
            throw CoinException.TagRemovedDuringWrite(
                "ACCESS no quedo configurado (leido 0x%02X)".format(after.access)
            )
        }
        // This throws IllegalStateException, so callers that catch only CoinException do not catch
        // it.
        if (after.configLocked) {
            throw IllegalStateException(
                "CFGLCK aparecio activo tras la configuracion: revisar Ntag213Config.buildCfg1"
            )
        }

        // Prueba final de coherencia con la clave derivada.
        val authenticated = tag.authenticate(keys.pwd, keys.pack)
        // On failure the tag is already armed with the new AUTH0, and the PWD just written does
        // not validate.
        if (!authenticated) {
            throw CoinException.AuthenticationFailed(
                "La proteccion quedo armada pero PWD_AUTH no valida: revisar derivacion de claves"
            )
        }
    }

    /**
     * Desactiva la proteccion (AUTH0 = FFh) y lo verifica leyendo de vuelta. Reversible mientras
     * CFGLCK no esté activo.
     */
    @Throws(CoinException.InvalidTag::class, CoinException.TagRemovedDuringWrite::class)
    suspend fun disableTagProtection(tag: CoinTag) {
        // The CFGLCK check happens before the write, mirroring configureTagProtection.
        val before = readProtectionStatus(tag)
        if (before.configLocked) throw CoinException.InvalidTag("CFGLCK activo: la configuracion es inmutable")
        // Only CFG0 is rewritten. PWD, PACK and CFG1 (PROT, AUTHLIM) keep their current values,
        // and only AUTH0 is verified.
        tag.writePage(Ntag213Config.PAGE_CFG0, Ntag213Config.buildCfg0(before.cfg0, Ntag213Config.AUTH0_DISABLED))
        val after = readProtectionStatus(tag)
        if (after.auth0 != Ntag213Config.AUTH0_DISABLED) {
            throw CoinException.TagRemovedDuringWrite("No se pudo desactivar la proteccion, AUTH0=0x%02X".format(after.auth0))
        }
    }

    /** Resumen legible para logs/diagnostico (sin datos de usuario). */
    fun describe(status: ProtectionStatus): String {
        val sb = StringBuilder()
        sb.append(status.describe())
        sb.append(" | CFG0=").append(Hex.encode(status.cfg0, " "))
        sb.append(" | CFG1=").append(Hex.encode(status.cfg1, " "))
        return sb.toString()
    }

    /** Estado de los bloqueos DEFINITIVOS del tag (se leen antes de probar nada). */
    data class LockStatus(
        val staticBytes: ByteArray, // bytes 2 y 3 de la pagina 0x02 (bloqueo estatico)
        val dynamicBytes: ByteArray, // 3 primeros bytes de la pagina 0x28 (bloqueo dinamico)
    ) {
        /** Alguna pagina 0x04..0x0F bloqueada por los bytes de bloqueo estatico. */
        val locksHeaderPages: Boolean
            get() = paginasEstaticasBloqueadas().isNotEmpty()

        /** Hay cualquier bloqueo activo, estático (0x04..0x0F) o dinámico (0x10..0x27). */
        val anyLock: Boolean
            get() = locksHeaderPages || dynamicBytes.any { it.toInt() != 0 }

        /** Paginas de datos 0x04..0x0F bloqueadas por los bytes de bloqueo estatico. */
        private fun paginasEstaticasBloqueadas(): List<Int> {
            // With fewer than two bytes no static lock is reported. readLockStatus always passes
            // exactly two.
            if (staticBytes.size < 2) return emptyList()
            val bloqueo3 = staticBytes[0].toInt() and 0xff
            val bloqueo4 = staticBytes[1].toInt() and 0xff
            // Bit n of the first byte maps to page n for n = 4..7, and bit n of the second byte
            // maps to page 8+n. The low four bits of the first byte are ignored. Example: 0x30 and
            // 0x01 give pages 0x04, 0x05 and 0x08.
            return (4..7).filter { (bloqueo3 shr it) and 1 == 1 } +
                (8..15).filter { (bloqueo4 shr (it - 8)) and 1 == 1 }
        }

        fun describe(): String {
            if (!anyLock) return "sin bloqueos"
            val estaticas = paginasEstaticasBloqueadas()
            val partes = mutableListOf<String>()
            if (estaticas.isNotEmpty()) {
                partes += "paginas " + estaticas.joinToString(", ") { "0x%02X".format(it) }
            }
            // Any non-zero dynamic byte counts as a lock; the whole 0x10..0x27 range is reported
            // without detail.
            if (dynamicBytes.any { it.toInt() and 0xff != 0 }) {
                partes += "bloques de la 0x10 a la 0x27"
            }
            return "BLOQUEADO e irreversible: " + partes.joinToString(" y ")
        }

        // Igualdad por identidad: los ByteArray no se comparan por contenido.
        override fun equals(other: Any?): Boolean = this === other

        /**
         * Matches identity equals, so a copy with equal contents hashes differently.
         */
        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /**
     * Lee los bloqueos DEFINITIVOS: los bytes de bloqueo estatico de la pagina 0x02 (paginas
     * 0x04..0x0F) y los de bloqueo dinamico de la pagina 0x28 (paginas 0x10..0x27).
     *
     * @return el estado, o null si no se puede leer la pagina 0x02. Si falla la lectura de la
     *   pagina 0x28, los bytes dinamicos quedan a cero.
     */
    suspend fun readLockStatus(tag: CoinTag): LockStatus? {
        val datosEstaticos = try {
            tag.readPage(STATIC_LOCK_PAGE)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Null means the lock state is unknown, not that the tag is unlocked.
            return null
        }
        val datosDinamicos = try {
            tag.readPage(DYNAMIC_LOCK_PAGE)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // A failed read of page 0x28 becomes three zero bytes. anyLock then reflects only the
            // static bytes, even though the dynamic locks were never read.
            null
        }
        return LockStatus(
            // La pagina 0x02 son 4 bytes: los bytes 2 y 3 son los de bloqueo estatico.
            staticBytes = datosEstaticos.copyOfRange(2, 4),
            // La pagina 0x28 son 4 bytes: los 3 primeros son los de bloqueo dinamico.
            dynamicBytes = datosDinamicos?.copyOfRange(0, 3) ?: ByteArray(3),
        )
    }
}
