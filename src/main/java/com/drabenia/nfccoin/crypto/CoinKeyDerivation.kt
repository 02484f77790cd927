package com.drabenia.nfccoin.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Derivación criptográfica por carta.
 *
 * Las tres derivaciones son HMAC-SHA-256(master_key, "label" || UID), cada una
 * con una etiqueta distinta:
 *
 * - "COIN-AES"    -> clave AES (32 bytes)
 * - "NTAG-PWD"    -> password (los 4 primeros bytes)
 * - "NTAG-PACK"   -> PACK (los 2 primeros bytes)
 *
 * La derivación no depende del perfil.
 */
class CoinKeyDerivation(private val masterKeyProvider: MasterKeyProvider) {

    /** Id de compañía del proveedor que respalda esta derivación. */
    val companyId: Long get() = masterKeyProvider.companyId

    /** Id del evento del proveedor. */
    val eventId: Int get() = masterKeyProvider.eventId

    /** Versión de clave del proveedor. */
    val keyVersion: Int get() = masterKeyProvider.keyVersion

    /** Deriva las tres claves por carta a partir del UID. */
    fun derive(uid: ByteArray): CoinKeys {
        // An empty UID is rejected before the master key is fetched, so nothing needs wiping.
        require(uid.isNotEmpty()) { "UID vacio" }
        // The finally block zeroes this array. The provider must hand out a copy, as
        // InMemoryMasterKeyProvider does, or the stored master would be erased.
        val masterKey = masterKeyProvider.getMasterKey()
        try {
            // The label and UID are joined with no separator. The full HMAC becomes the AES key,
            // so it is not wiped here; the returned CoinKeys owns it.
            val aesHmac = hmacSha256(masterKey, LABEL_AES + uid)
            val pwdHmac = hmacSha256(masterKey, LABEL_PWD + uid)
            val packHmac = hmacSha256(masterKey, LABEL_PACK + uid)
            val keys = CoinKeys(
                aesKey = aesHmac,
                pwd = pwdHmac.copyOfRange(0, CoinKeys.PWD_SIZE),
                pack = packHmac.copyOfRange(0, CoinKeys.PACK_SIZE)
            )
            // Borrar los HMAC completos de los que solo se copió un prefijo.
            java.util.Arrays.fill(pwdHmac, 0)
            java.util.Arrays.fill(packHmac, 0)
            return keys
        } finally {
            // Mejor esfuerzo: borrar la copia local de la clave maestra.
            java.util.Arrays.fill(masterKey, 0)
        }
    }

    companion object {
        private const val HMAC_ALGORITHM = "HmacSHA256"

        val LABEL_AES: ByteArray = "COIN-AES".toByteArray(Charsets.US_ASCII)
        val LABEL_PWD: ByteArray = "NTAG-PWD".toByteArray(Charsets.US_ASCII)
        val LABEL_PACK: ByteArray = "NTAG-PACK".toByteArray(Charsets.US_ASCII)

        fun hmacSha256(key: ByteArray, message: ByteArray): ByteArray {
            // A new Mac on every call avoids sharing a Mac instance, which is not thread-safe.
            val mac = Mac.getInstance(HMAC_ALGORITHM)
            mac.init(SecretKeySpec(key, HMAC_ALGORITHM))
            return mac.doFinal(message)
        }
    }
}
