/*
 * Checks a voucher's DER-encoded ECDSA signature over its canonical bytes against a base64 X.509
 * EC public key, entirely offline. Any failure, such as a malformed key, bad base64 or an
 * unparsable signature, yields false instead of throwing.
 */
package com.drabenia.nfccoin.sync

import com.drabenia.nfccoin.crypto.Base64Compat
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verificador offline ECDSA/SHA256 de la firma DER de un vale.
 */
object VoucherKey {
    fun verify(canonical: ByteArray, derSignature: ByteArray, publicKeyBase64: String): Boolean {
        return try {
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64Compat.decode(publicKeyBase64)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(canonical)
                verify(derSignature)
            }
        } catch (_: Exception) {
            false
        }
    }
}
