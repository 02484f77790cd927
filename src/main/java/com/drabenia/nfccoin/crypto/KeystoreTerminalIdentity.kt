/*
 * Gives the terminal a P-256 signing keypair held in the Android Keystore, and exposes its public
 * key, a SHA-256 fingerprint of that key and ECDSA signatures over caller data. Every public
 * method goes through keyEntry(), which reads the alias from the Keystore and calls generate()
 * only when the alias is absent. generate() tries a StrongBox-backed key on API 28+ and falls back
 * to a regular one if that throws. The public key and fingerprint therefore stay the same until
 * the alias is removed from the Keystore.
 */
package com.drabenia.nfccoin.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.drabenia.nfccoin.nfc.NfcLog
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * ECDSA P-256 keypair identifying this terminal, kept in the Android
 * Keystore. The keypair is created lazily the first time it is needed and
 * the private key never leaves the Keystore.
 *
 * StrongBox-backed when available (API 28+), else the regular keystore.
 */
class KeystoreTerminalIdentity(
    private val alias: String = DEFAULT_ALIAS,
) : TerminalIdentity {
    /** This device's public key, X.509-encoded, in Base64. */
    override fun publicKeyBase64(): String =
        keyEntry().certificate.publicKey
            .encoded
            .let(Base64Compat::encode)

    /** [SIGNATURE_ALGORITHM] signature over [data], Base64-encoded. */
    override fun sign(data: ByteArray): String {
        val signer = Signature.getInstance(SIGNATURE_ALGORITHM)
        // The private key is a Keystore handle, so signing happens inside the Keystore.
        signer.initSign(keyEntry().privateKey)
        signer.update(data)
        return Base64Compat.encode(signer.sign())
    }

    /** Lowercase hex SHA-256 of the encoded public key. */
    override fun fingerprint(): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(keyEntry().certificate.publicKey.encoded)
            .joinToString("") { "%02x".format(it) }

    /**
     * Returns the existing keypair, creating it if this is the first call
     * on this device.
     */
    private fun keyEntry(): KeyStore.PrivateKeyEntry {
        // A fresh Keystore instance per call; nothing is cached in this class.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.let { return it }
        generate()
        // Reloaded after generation so the new entry is read back; the unchecked cast throws if no
        // entry appears.
        store.load(null)
        return store.getEntry(alias, null) as KeyStore.PrivateKeyEntry
    }

    private fun generate() {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        // StrongBox keygen may fail at runtime; fall back to the regular keystore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // On success, the StrongBox keypair is stored under the alias, and the return
                // skips the regular-keystore path.
                generator.initialize(spec(strongBox = true))
                generator.generateKeyPair()
                return
            } catch (e: Exception) {
                // Any exception lands here, and only a fixed message is logged before falling
                // back.
                NfcLog.i("Sin StrongBox en este dispositivo: la clave del terminal ira al keystore normal")
            }
        }
        // Reached below API 28 or after a StrongBox failure; re-initialising the same generator
        // replaces the StrongBox spec.
        generator.initialize(spec(strongBox = false))
        generator.generateKeyPair()
    }

    /**
     * Signing only, on secp256r1 with a SHA-256 digest; setIsStrongBoxBacked exists only from API
     * 28, so the call is version-guarded.
     */
    private fun spec(strongBox: Boolean): KeyGenParameterSpec =
        KeyGenParameterSpec
            .Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setIsStrongBoxBacked(strongBox) }
            .build()

    companion object {
        private const val DEFAULT_ALIAS = "coin_terminal_identity_v1"

        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val CURVE = "secp256r1"

        // Public, and sign() uses it, so anything verifying these signatures must use the same
        // algorithm.
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    }
}
