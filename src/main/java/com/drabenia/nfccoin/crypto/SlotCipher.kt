/*
 * Packs a CoinState into a fixed 44-byte slot with AES-GCM and reads it back. seal serializes the
 * state, encrypts it under a fresh random nonce and returns the nonce followed by the ciphertext
 * and tag. open splits a slot the same way and returns null instead of throwing on any size,
 * authentication or parse failure. Both calls must get the same key, formatVersion and AAD bytes,
 * which buildAad derives from the card UID and header fields.
 */
package com.drabenia.nfccoin.crypto

import com.drabenia.nfccoin.core.CoinHeader
import com.drabenia.nfccoin.core.CoinState
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class SlotCipher(
    private val secureRandom: SecureRandom = SecureRandom(),
) {

    /** Encrypts [state] into a 44-byte slot. The [aad] binds the ciphertext to a tag. */
    fun seal(aesKey: ByteArray, state: CoinState, aad: ByteArray, formatVersion: Int): ByteArray {
        val plaintext = state.toBytes(formatVersion)
        // Exactly 16 plaintext bytes give GCM 16 bytes of ciphertext plus a 16-byte tag, which
        // keeps the slot at 44 bytes.
        check(plaintext.size == CIPHERTEXT_SIZE) { "Plaintext must be $CIPHERTEXT_SIZE bytes" }

        // Each seal draws a new nonce so that none is reused under the same key, and stores it in
        // the slot so open can recover it.
        val nonce = ByteArray(NONCE_SIZE).also { secureRandom.nextBytes(it) }

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(aesKey, "AES"),
            GCMParameterSpec(TAG_SIZE * 8, nonce),
        )
        cipher.updateAAD(aad)
        val ciphertextAndTag = cipher.doFinal(plaintext)
        plaintext.fill(0) // short-lived copy — wipe RAM

        check(ciphertextAndTag.size == CIPHERTEXT_SIZE + TAG_SIZE) {
            "Unexpected GCM output size ${ciphertextAndTag.size}"
        }

        // Slot layout is bytes 0–11 nonce, 12–27 ciphertext and 28–43 tag.
        return nonce + ciphertextAndTag
    }

    /**
     * Decrypts a slot. Returns `null` if GCM authentication fails (wrong key, wrong UID,
     * tampered ciphertext or changed AAD). A blank all-zero slot (never-issued card) returns `null`
     * too.
     */
    fun open(aesKey: ByteArray, slot: ByteArray, aad: ByteArray, formatVersion: Int): CoinState? {
        if (slot.size != SLOT_SIZE) return null
        // Blank slots are rejected before any cipher work is done.
        if (slot.all { it == 0.toByte() }) return null

        val nonce = slot.copyOfRange(0, NONCE_SIZE)
        val ciphertextAndTag = slot.copyOfRange(NONCE_SIZE, SLOT_SIZE)

        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(aesKey, "AES"),
                GCMParameterSpec(TAG_SIZE * 8, nonce),
            )
            cipher.updateAAD(aad)
            // doFinal checks the tag before it releases any plaintext, and a mismatch throws a
            // GeneralSecurityException that is caught below.
            val plaintext = cipher.doFinal(ciphertextAndTag)
            if (plaintext.size != CIPHERTEXT_SIZE) return null
            CoinState.fromBytes(plaintext, formatVersion).also { plaintext.fill(0) }
        } catch (_: GeneralSecurityException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    companion object {
        const val NONCE_SIZE = 12
        const val CIPHERTEXT_SIZE = 16
        const val TAG_SIZE = 16
        const val SLOT_SIZE = NONCE_SIZE + CIPHERTEXT_SIZE + TAG_SIZE // 44

        const val TRANSFORMATION = "AES/GCM/NoPadding"

        /**
         * Builds the GCM additional data. All unencrypted card fields are bound here so that
         * rewriting them breaks the tag. Format:
         * `uid | magic | formatVersion | companyId(BE) | eventId(BE) | keyVersion`.
         */
        fun buildAad(
            uid: ByteArray,
            formatVersion: Int,
            companyId: Long,
            eventId: Int,
            keyVersion: Int,
        ): ByteArray {
            // Each range matches the width written below, so the narrowing conversions lose no
            // bits.
            require(formatVersion in 0..0xFF) { "formatVersion out of range" }
            require(companyId in 0..0xFFFFFFFFL) { "companyId out of range" }
            require(eventId in 0..0xFFFF) { "eventId out of range" }
            require(keyVersion in 0..0xFF) { "keyVersion out of range" }

            val buf = ByteBuffer.allocate(uid.size + 12).order(ByteOrder.BIG_ENDIAN)
            buf.put(uid)
            buf.put(CoinHeader.MAGIC)
            buf.put(formatVersion.toByte())
            // toInt keeps the low 32 bits, so companyId 0xFFFFFFFF becomes -1 but is still written
            // as FF FF FF FF.
            buf.putInt(companyId.toInt())
            buf.putShort(eventId.toShort())
            buf.put(keyVersion.toByte())
            return buf.array()
        }

        /**
         * This overload lets sealing and opening build identical AAD from the same header.
         */
        fun buildAad(uid: ByteArray, header: CoinHeader): ByteArray = buildAad(
            uid = uid,
            formatVersion = header.formatVersion,
            companyId = header.companyId,
            eventId = header.eventId,
            keyVersion = header.keyVersion,
        )
    }
}
