/*
 * Encodes and decodes the fixed 16-byte header block of a coin. toBytes range-checks every field
 * and then packs them behind a four-byte magic. parseOrNull reverses that, returning null when the
 * input is too short or the magic does not match. Parsing accepts any format version, so callers
 * check isSupportedVersion before trusting the rest of the coin.
 */
package com.drabenia.nfccoin.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class CoinHeader(
    val formatVersion: Int,
    val flags: Int,
    val companyId: Long,
    val eventId: Int,
    val keyVersion: Int,
) {
    val isInitialized: Boolean get() = (flags and FLAG_INITIALIZED) != 0

    val isUnprovisioned: Boolean get() = companyId == UNPROVISIONED_COMPANY_ID

    // 16-byte layout: magic (4), format version, flags, company id (u32 BE), event id (u16 BE), key version.
    fun toBytes(): ByteArray {
        // Each require throws IllegalArgumentException before any byte is written, so a field that
        // does not fit its on-tag width is never silently truncated.
        require(formatVersion in 0..0xFF) { "formatVersion out of range" }
        require(flags in 0..0xFF) { "flags out of range" }
        require(companyId in 0..MAX_COMPANY_ID) { "companyId out of UInt32 range" }
        require(eventId in 0..MAX_EVENT_ID) { "eventId out of UInt16 range" }
        require(keyVersion in 0..0xFF) { "keyVersion out of range" }

        return ByteArray(16).also { b ->
            MAGIC.copyInto(b, 0)
            b[4] = formatVersion.toByte()
            b[5] = flags.toByte()
            ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN).apply {
                // toInt keeps the low 32 bits, so 3_000_000_000 becomes -1_294_967_296 yet still
                // writes B2 D0 5E 00; parseOrNull masks with 0xFFFF_FFFFL to recover
                // 3_000_000_000.
                position(6); putInt(companyId.toInt()); putShort(eventId.toShort())
            }
            // Bytes 0x0D to 0x0F stay zero on write and are never read by parseOrNull.
            b[0x0C] = keyVersion.toByte()
        }
    }

    companion object {
        const val MAGIC_SIZE = 4
        const val MAX_COMPANY_ID = 0xFFFF_FFFFL
        const val MAX_EVENT_ID = 0xFFFF
        const val MAX_KEY_VERSION = 0xFF

        const val UNPROVISIONED_COMPANY_ID = 0L
        const val UNPROVISIONED_EVENT_ID = 0

        const val VERSION_PAGE_OFFSET = 1

        val MAGIC = byteArrayOf('C'.code.toByte(), 'N'.code.toByte(), 'F'.code.toByte(), 'C'.code.toByte())

        fun current(companyId: Long, eventId: Int, keyVersion: Int, flags: Int = FLAG_INITIALIZED) =
            CoinHeader(CURRENT_FORMAT_VERSION, flags, companyId, eventId, keyVersion)

        fun parseOrNull(bytes: ByteArray): CoinHeader? {
            if (bytes.size < 16) return null
            for (i in 0 until MAGIC_SIZE) {
                if (bytes[i] != MAGIC[i]) return null
            }
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            bb.position(6)
            return CoinHeader(
                formatVersion = bytes[4].toInt() and 0xFF,
                flags = bytes[5].toInt() and 0xFF,
                companyId = bb.int.toLong() and 0xFFFF_FFFFL,
                eventId = bb.short.toInt() and 0xFFFF,
                keyVersion = bytes[0x0C].toInt() and 0xFF,
            )
        }

        const val CURRENT_FORMAT_VERSION = 5
        const val INITIAL_KEY_VERSION = 1

        const val FLAG_INITIALIZED = 0x01

        const val FORMAT_VERSION_4 = 4

        const val FORMAT_VERSION_5 = 5

        /**
         * Only versions 4 and 5 pass; current always uses version 5, so headers it builds are
         * supported.
         */
        fun isSupportedVersion(version: Int) = version in setOf(FORMAT_VERSION_4, FORMAT_VERSION_5)
    }
}
