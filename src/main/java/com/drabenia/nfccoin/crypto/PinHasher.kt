/*
 * Turns a PIN of 4 to 12 digits into a salted PBKDF2-HMAC-SHA256 string and checks a PIN against
 * such a string. hash() validates the PIN, draws a 16-byte salt and derives 256 bits at the
 * current work factor. verify() parses the iteration count and salt out of the stored string and
 * derives again with them, so no state is kept between calls.
 */
package com.drabenia.nfccoin.crypto

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Salted PBKDF2-HMAC-SHA256 hashing and verification for the cashier PIN.
 *
 * Stored format: `"<iterations>:<base64 salt>:<base64 hash>"`. The iteration
 * count lives in the stored string so it can be raised later without breaking
 * PINs hashed under the previous count.
 */
object PinHasher {
    /** Work factor for newly stored PINs. */
    private const val ITERATIONS = 120_000

    /**
     * 256 bits gives a 32-byte hash.
     */
    private const val KEY_BITS = 256
    private const val SALT_BYTES = 16

    private const val ALGORITHM = "PBKDF2WithHmacSHA256"

    const val MIN_PIN_LENGTH = 4
    const val MAX_PIN_LENGTH = 12

    /** Hashes [pin] with a fresh random salt, ready to persist. */
    fun hash(pin: String): String {
        requireValidPin(pin)
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val derived = derive(pin, salt, ITERATIONS)
        val encoder = Base64.getEncoder()
        // Yields a string such as "120000:" followed by 24 Base64 characters of salt and 44 of
        // hash, since 16 and 32 bytes encode to 24 and 44 characters.
        return "$ITERATIONS:${encoder.encodeToString(salt)}:${encoder.encodeToString(derived)}"
    }

    /**
     * Whether [pin] hashes to [stored]. Malformed [stored] values verify to
     * false rather than throwing.
     */
    fun verify(pin: String, stored: String?): Boolean {
        // isValidPin is not applied here; only an empty PIN is rejected early, and any other PIN
        // simply fails to match.
        if (stored.isNullOrBlank() || pin.isEmpty()) return false
        val parts = stored.split(":")
        // Standard Base64 never contains ':', so a well-formed value splits into exactly three
        // parts.
        if (parts.size != 3) return false
        return try {
            // A non-numeric count throws NumberFormatException, a subclass of
            // IllegalArgumentException; bad Base64, a count of zero or less, and an empty salt
            // also throw IllegalArgumentException, so all of them end in false.
            val iterations = parts[0].toInt()
            val decoder = Base64.getDecoder()
            val salt = decoder.decode(parts[1])
            val expected = decoder.decode(parts[2])
            // Also keeps the i % expected.size index below from dividing by zero.
            if (expected.isEmpty()) return false
            val actual = derive(pin, salt, iterations)
            // Constant-time comparison; a length mismatch also makes diff non-zero.
            var diff = actual.size xor expected.size
            for (i in actual.indices) {
                // The index wraps at expected.size, so a shorter stored hash never goes out of
                // bounds; for example 32 derived bytes against 16 stored leave diff at 32 xor 16 =
                // 48.
                diff = diff or (actual[i].toInt() xor expected[i % expected.size].toInt())
            }
            diff == 0
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /**
     * isDigit accepts any Unicode decimal digit, not only 0-9.
     */
    fun isValidPin(pin: String): Boolean =
        pin.length in MIN_PIN_LENGTH..MAX_PIN_LENGTH && pin.all { it.isDigit() }

    private fun requireValidPin(pin: String) {
        require(isValidPin(pin)) { "El PIN debe tener entre $MIN_PIN_LENGTH y $MAX_PIN_LENGTH digitos" }
    }

    private fun derive(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        // PBEKeySpec keeps its own copy of the password characters; clearPassword in finally wipes
        // it even when derivation throws.
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, KEY_BITS)
        return try {
            SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }
}
