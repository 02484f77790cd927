/*
 * Stand-in for the Android Keystore, a device this host lacks: a small JCA provider named
 * "AndroidKeyStore" that keeps keys in memory, for crypto/KeystoreMasterKeyProvider and
 * crypto/KeystoreTerminalIdentity. It offers the KeyStore (load, getEntry, deleteEntry), a
 * KeyGenerator for AES and a KeyPairGenerator for EC, both initialised with
 * android.security.keystore.KeyGenParameterSpec; an EC key comes with a self-signed certificate, as
 * on a device, and a StrongBox request fails as on a device without one. Whatever starts the app
 * under Robolectric installs it (tests: AndroidKeyStoreStandIn.install() in their set-up); the
 * app's own code never does.
 */
package com.drabenia.nfccoin.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn private constructor() :
    Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {

    private class Entry(val key: Key, val chain: Array<Certificate>?, val created: Date = Date())

    private val held = ConcurrentHashMap<String, Entry>()

    init {
        putService(Spi("KeyStore", NAME) { Store() })
        putService(Spi("KeyGenerator", "AES") { AesGenerator() })
        putService(Spi("KeyPairGenerator", "EC") { EcGenerator() })
    }

    /** A service whose engine is made here, so that it shares this provider's keys. */
    private inner class Spi(type: String, algorithm: String, private val make: () -> Any) :
        Service(this@AndroidKeyStoreStandIn, type, algorithm, AndroidKeyStoreStandIn::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = held[alias]?.chain
        override fun engineGetCertificate(alias: String): Certificate? = held[alias]?.chain?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = held[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            held[alias] = Entry(key, chain)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw KeyStoreException("Not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("Not supported")
        override fun engineDeleteEntry(alias: String) { held.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(held.keys.toList())
        override fun engineContainsAlias(alias: String) = held.containsKey(alias)
        override fun engineSize() = held.size
        override fun engineIsKeyEntry(alias: String) = held.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            held.entries.firstOrNull { it.value.chain?.firstOrNull() == cert }?.key

        // Keystore entries need no password: getEntry(alias, null) gives the key.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val e = held[alias] ?: return null
            return when (val key = e.key) {
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, e.chain)
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                else -> null
            }
        }
    }

    private inner class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("Not initialised")
            val bits = s.keySize.takeIf { it > 0 } ?: 256
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            held[s.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    private inner class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidParameterException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("Not initialised")
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException()
            // The key itself comes from the first other provider that makes EC keys.
            val maker = Security.getProviders("KeyPairGenerator.EC").first { it !== this@AndroidKeyStoreStandIn }
            val pair = KeyPairGenerator.getInstance("EC", maker).run {
                initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
                generateKeyPair()
            }
            held[s.keystoreAlias] = Entry(pair.private, arrayOf(selfSigned(pair, s.keystoreAlias)))
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Puts a fresh, empty stand-in in place of any earlier one. Call it once where the app is
         * started under Robolectric: in a test's set-up (e.g. @Before), and in the start command.
         */
        @JvmStatic
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }

        /** A version 1 X.509 certificate for the pair, issued to itself (CN=alias). */
        private fun selfSigned(pair: KeyPair, alias: String): Certificate {
            val ecdsaWithSha256 = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0xCE, 0x3D, 0x04, 0x03, 0x02)))
            val name = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 0x04, 0x03)), der(0x0C, alias.toByteArray()))))
            val validity = der(0x30, der(0x17, "700101000000Z".toByteArray()), der(0x17, "491231235959Z".toByteArray()))
            val tbs = der(0x30, der(0x02, bytes(1)), ecdsaWithSha256, name, validity, name, pair.public.encoded)
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(pair.private)
                update(tbs)
                sign()
            }
            val cert = der(0x30, tbs, ecdsaWithSha256, der(0x03, bytes(0) + signature))
            return CertificateFactory.getInstance("X.509").generateCertificate(cert.inputStream())
        }

        /** One DER element: tag, definite length, contents. */
        private fun der(tag: Int, vararg contents: ByteArray): ByteArray {
            val body = contents.fold(ByteArray(0)) { a, b -> a + b }
            val n = body.size
            val length = when {
                n < 0x80 -> bytes(n)
                n < 0x100 -> bytes(0x81, n)
                else -> bytes(0x82, n shr 8, n and 0xFF)
            }
            return bytes(tag) + length + body
        }

        private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    }
}
