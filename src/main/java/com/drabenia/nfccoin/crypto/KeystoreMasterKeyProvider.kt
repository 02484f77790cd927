/*
 * Keeps one event's 32-byte AES master key, with its company, event and key-version numbers, in a
 * single private file; the key is sealed under an AES-GCM key that the Android Keystore generates
 * and holds. Every getter goes through material(). On first use it either decrypts the file or, if
 * there is no file, creates a random local-mode key (company 0, event 0, version 1) and writes it,
 * then caches the result. provision() and eraseMasterKeyMaterial() replace or clear both the file
 * and the cache under the same lock that guards the first load, so these steps never interleave on
 * one instance.
 */
package com.drabenia.nfccoin.crypto

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Provides the event's master key material (AES-256 key + companyId + eventId +
 * keyVersion) persisted with a two-layer design:
 *
 *  1. The wrapping key is generated inside the Android Keystore and never
 *     leaves it.
 *  2. The raw master key is encrypted with that wrapping key via AES/GCM
 *     before being written to a private file in filesDir.
 *
 * ## File format (v3)
 *
 * ```
 *   [0..0]    format version = 3       (uint8)
 *   [1..4]    companyId                (uint32, big-endian)
 *   [5..6]    eventId                  (uint16, big-endian)
 *   [7..7]    keyVersion               (uint8)
 *   [8..19]   gcmIv                    (12 bytes)
 *   [20..]    ciphertext || gcmTag     (encrypted 32-byte master key)
 * ```
 *
 * The 8-byte header is stored in the clear; only the master key is encrypted.
 */
class KeystoreMasterKeyProvider(
    context: Context,
    private val keystoreAlias: String = DEFAULT_ALIAS,
    fileName: String = DEFAULT_FILE,
) : MasterKeyProvider {

    /**
     * Sits in app-private filesDir; persist() writes a sibling ".tmp" file and renames it over
     * this one.
     */
    private val file = File(context.filesDir, fileName)

    /**
     * Volatile so the unlocked first read in material() sees a Material published by another
     * thread; null means not loaded yet, or erased.
     */
    @Volatile
    private var cached: Material? = null
    /**
     * Shared by material(), provision() and eraseMasterKeyMaterial(), so loading, replacing and
     * erasing run one at a time.
     */
    private val lock = Any()

    /**
     * Returns a copy, so callers cannot alter the cached key bytes; the first call of any getter
     * may read disk and the Keystore, or create and store a new key.
     */
    override fun getMasterKey(): ByteArray = material().key.copyOf()
    override val companyId: Long get() = material().companyId
    override val eventId: Int get() = material().eventId
    override val keyVersion: Int get() = material().keyVersion

    /**
     * Stores [masterKey] together with its tenancy fields, replacing the
     * current material both on disk and in the cache.
     */
    fun provision(
        masterKey: ByteArray,
        companyId: Long,
        eventId: Int,
        keyVersion: Int,
    ) {
        // The ranges match the header field widths (uint32, uint16, uint8), so the narrowing casts
        // in persist() lose nothing; for example companyId 4294967295 is accepted, while
        // 4294967296 throws before anything is written.
        require(masterKey.size == MASTER_KEY_SIZE_BYTES) { "Clave de evento de tamano invalido" }
        require(companyId in 0..0xFFFFFFFFL) { "companyId fuera de rango" }
        require(eventId in 0..0xFFFF) { "eventId fuera de rango" }
        require(keyVersion in 0..0xFF) { "keyVersion fuera de rango" }
        // persist() runs before the cache is set, so if writing throws, the previously cached
        // material stays in effect.
        synchronized(lock) {
            // The key is copied, so later changes to the caller's array do not reach the stored
            // material.
            val fresh = Material(
                key = masterKey.copyOf(),
                companyId = companyId,
                eventId = eventId,
                keyVersion = keyVersion,
            )
            persist(fresh)
            cached = fresh
        }
    }

    override fun describe(): String {
        // Checks for the file before calling material(), so describing an unprovisioned provider
        // does not trigger generateAndStore().
        if (!file.exists()) return "AndroidKeystore alias=$keystoreAlias, sin aprovisionar"
        val m = material()
        // companyId 0 is the value that generateAndStore() writes, so it is reported as local
        // mode.
        val eventDesc = if (m.companyId == 0L) {
            "modo local (sin empresa)"
        } else {
            "empresa ${m.companyId} / evento ${m.eventId}"
        }
        return "AndroidKeystore alias=$keystoreAlias, $eventDesc, clave v${m.keyVersion}"
    }

    /**
     * Destructive helper: removes the encrypted file and the Keystore
     * wrapping key. Keystore failures are ignored.
     */
    fun eraseMasterKeyMaterial() {
        synchronized(lock) {
            // Clearing the cache forces the next getter to reload; with the file gone, that getter
            // generates a fresh local-mode key, and wrappingKey() creates a new Keystore key.
            cached = null
            if (file.exists()) file.delete()
            // Keystore errors are swallowed, so the call finishes even when the alias is missing
            // or the Keystore fails to load.
            runCatching {
                val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
                ks.deleteEntry(keystoreAlias)
            }
        }
    }

    /**
     * Returns the cached material, initializing it from disk (or generating
     * fresh defaults) on first access. Double-checked locking avoids repeated
     * Keystore/decrypt work.
     */
    private fun material(): Material {
        // Fast path without locking once material is loaded.
        cached?.let { return it }
        synchronized(lock) {
            // Re-checked inside the lock because another thread may have loaded the material while
            // this one waited, which avoids decrypting or generating twice.
            cached?.let { return it }
            // A missing file means first run; an existing file that is truncated, has the wrong
            // version or fails to decrypt throws rather than being replaced.
            val loaded = if (file.exists()) loadAndUnwrap() else generateAndStore()
            cached = loaded
            return loaded
        }
    }

    /** First-run path: generate a fresh key in local mode (no company), wrap it, and write the file. */
    private fun generateAndStore(): Material {
        val key = ByteArray(MASTER_KEY_SIZE_BYTES).also { SecureRandom().nextBytes(it) }
        val fresh = Material(
            key = key,
            companyId = 0L,
            eventId = 0,
            keyVersion = 1,
        )
        // Not cached here; material() stores the returned value.
        persist(fresh)
        return fresh
    }

    /** Encrypts the key of [material] under the Keystore wrapper and writes the file atomically. */
    private fun persist(material: Material) {
        // No IV is passed to init, so the Keystore cipher supplies a random one, which is read
        // back from cipher.iv.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey())
        val iv = cipher.iv
        // The layout reserves exactly 12 IV bytes, so any other length would misalign the
        // ciphertext when the file is read back.
        check(iv.size == GCM_IV_SIZE) { "Unexpected Keystore GCM IV length ${iv.size}" }
        // For a 32-byte key, GCM returns 32 ciphertext bytes plus a 16-byte tag, so the file is 8
        // + 12 + 48 = 68 bytes.
        val ciphertext = cipher.doFinal(material.key)
        val header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
        header.put(FILE_VERSION.toByte())
        // Narrowing keeps the low 32 bits and loadAndUnwrap masks them back, so 3000000000 is
        // stored as Int -1294967296 and read back as 3000000000.
        header.putInt(material.companyId.toInt())
        header.putShort(material.eventId.toShort())
        header.put(material.keyVersion.toByte())
        // Writing a temp file first and then renaming it keeps the real file from being left
        // half-written.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeBytes(header.array() + iv + ciphertext)
        // renameTo reports failure by returning false, so that result is turned into an
        // IllegalStateException here.
        if (!tmp.renameTo(file)) error("No se pudo persistir el material de clave maestra")
    }

    /** Reads the file, parses the header, and decrypts the key with the Keystore wrapper. */
    private fun loadAndUnwrap(): Material {
        val blob = file.readBytes()
        // Requires the header, the IV and at least one more byte, so a blob of 20 bytes or fewer
        // is rejected.
        require(blob.size > HEADER_SIZE + GCM_IV_SIZE) { "Master key blob truncado" }

        val header = ByteBuffer.wrap(blob, 0, HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
        // Kotlin bytes and shorts are signed, so each field is masked to read as unsigned; a
        // stored 0xFF keyVersion comes back as 255, not -1.
        val version = header.get().toInt() and 0xFF
        check(version == FILE_VERSION) { "Formato de fichero de clave desconocido: $version" }
        val companyId = header.int.toLong() and 0xFFFFFFFFL
        val eventId = header.short.toInt() and 0xFFFF
        val keyVersion = header.get().toInt() and 0xFF

        val iv = blob.copyOfRange(HEADER_SIZE, HEADER_SIZE + GCM_IV_SIZE)
        val ciphertext = blob.copyOfRange(HEADER_SIZE + GCM_IV_SIZE, blob.size)

        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The tag length must equal the 128 bits produced at encryption; doFinal checks the tag
        // and throws if the IV or ciphertext was altered.
        cipher.init(Cipher.DECRYPT_MODE, wrappingKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        val key = cipher.doFinal(ciphertext)
        check(key.size == MASTER_KEY_SIZE_BYTES) { "Master key con tamano invalido" }
        return Material(key, companyId, eventId, keyVersion)
    }

    /**
     * Returns the AES-256-GCM Keystore key used to wrap the master key,
     * generating it on first call (or after the alias was deleted via
     * [eraseMasterKeyMaterial]).
     */
    private fun wrappingKey(): SecretKey {
        // Loads the Keystore on every call; the SecretKey itself is not cached.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // An entry of any other type under this alias is treated like a missing one.
        val existing = ks.getEntry(keystoreAlias, null) as? KeyStore.SecretKeyEntry
        if (existing != null) return existing.secretKey

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            keystoreAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(false)
            .build()
        keyGen.init(spec)
        return keyGen.generateKey()
    }

    /** Material currently in effect: the AES master key plus its tenancy metadata. */
    private data class Material(
        val key: ByteArray,
        val companyId: Long,
        val eventId: Int,
        val keyVersion: Int,
    )

    companion object {
        const val DEFAULT_ALIAS = "coin_master_key_wrapper_v1"
        const val DEFAULT_FILE = "coin_event_key_v3.bin"

        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * These match the file layout: the IV fills bytes 8..19 and the 16-byte tag ends the
         * ciphertext.
         */
        private const val GCM_IV_SIZE = 12
        private const val GCM_TAG_BITS = 128

        /** Format version byte; bumps when the file layout changes. */
        private const val FILE_VERSION = 3

        /** version(1) + companyId(4, int) + eventId(2, short) + keyVersion(1, byte). */
        private const val HEADER_SIZE = 8
    }
}
