/*
 * Encodes and decodes a coin's counter, balance, ID, event and flags as a fixed 16-byte big-endian
 * record in one of two layouts. Version 4 stores counter and balance in 32 bits with 16-bit flags.
 * Version 5 shrinks counter and balance to 24 bits to widen flags to 32. Call fitsCurrentFormat
 * before writing the current format, since toBytes rejects values beyond 24 bits.
 */
package com.drabenia.nfccoin.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

@OptIn(ExperimentalUnsignedTypes::class)
data class CoinState(
    val counter: UInt,
    val balanceCents: UInt,
    val coinId: UInt,
    val eventId: UShort,
    val flags: UInt
) {
    /**
     * Checks the version 5 limits: 0xFFFFFF (16,777,215) for both counter and balance.
     */
    fun fitsCurrentFormat(): Boolean =
        counterLong <= MAX_COUNTER &&
            balanceCentsLong <= ABSOLUTE_MAX_BALANCE_CENTS

    val counterLong: Long get() = counter.toLong()
    val balanceCentsLong: Long get() = balanceCents.toLong()
    val coinIdLong: Long get() = coinId.toLong()
    val eventIdInt: Int get() = eventId.toInt()
    val flagsLong: Long get() = flags.toLong()
    val entitlements: CoinEntitlements
        get() = CoinEntitlements(flags)

    @JvmOverloads
    fun toBytes(formatVersion: Int = CURRENT_FORMAT): ByteArray {
        // Both layouts fill exactly 16 bytes: 4+4+4+2+2 in version 4 and 3+3+4+2+4 in version 5.
        val buffer = ByteBuffer.allocate(SIZE_BYTES).order(ByteOrder.BIG_ENDIAN)
        when (formatVersion) {
            FORMAT_V4 -> {
                require(flags <= 65_535u) { "Version 4 only has 16 bits of flags" }
                // toInt keeps all 32 bits, so values above Int.MAX_VALUE come back intact through
                // toUInt.
                buffer.putInt(counter.toInt())
                buffer.putInt(balanceCents.toInt())
                buffer.putInt(coinId.toInt())
                buffer.putShort(eventId.toShort())
                buffer.putShort(flags.toShort())
            }
            FORMAT_V5 -> {
                require(counterLong <= MAX_COUNTER) { "Counter out of UInt24 range" }
                require(balanceCentsLong <= ABSOLUTE_MAX_BALANCE_CENTS) {
                    "Balance out of UInt24 range"
                }
                // putUInt24 writes only the low three bytes, which is why the range checks above
                // must run first.
                putUInt24(buffer, counter.toInt())
                putUInt24(buffer, balanceCents.toInt())
                buffer.putInt(coinId.toInt())
                buffer.putShort(eventId.toShort())
                buffer.putInt(flags.toInt())
            }
            else -> throw IllegalArgumentException("Unknown coin format $formatVersion")
        }
        return buffer.array()
    }

    companion object {
        const val MAX_COUNTER: Long = 0x00FF_FFFFL
        const val ABSOLUTE_MAX_BALANCE_CENTS: Long = 0x00FF_FFFFL

        const val SIZE_BYTES = 16

        const val FORMAT_V4 = 4
        const val FORMAT_V5 = 5
        const val CURRENT_FORMAT = FORMAT_V5

        fun initial(
            coinId: UInt,
            eventId: UShort,
            balanceCents: UInt = 0u,
            flags: UInt = 0u
        ): CoinState = CoinState(1u, balanceCents, coinId, eventId, flags)

        @JvmOverloads
        fun fromBytes(bytes: ByteArray, formatVersion: Int = CURRENT_FORMAT): CoinState {
            require(bytes.size == SIZE_BYTES) {
                "CoinState must be exactly $SIZE_BYTES bytes, got ${bytes.size}"
            }

            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            return when (formatVersion) {
                // The 16-bit flags are zero-extended, so a stored 0xFFFF reads back as 65,535.
                FORMAT_V4 -> CoinState(
                    counter = buffer.getInt().toUInt(),
                    balanceCents = buffer.getInt().toUInt(),
                    coinId = buffer.getInt().toUInt(),
                    eventId = buffer.getShort().toUShort(),
                    flags = (buffer.getShort().toUShort().toUInt())
                )
                FORMAT_V5 -> CoinState(
                    counter = getUInt24(buffer).toUInt(),
                    balanceCents = getUInt24(buffer).toUInt(),
                    coinId = buffer.getInt().toUInt(),
                    eventId = buffer.getShort().toUShort(),
                    flags = buffer.getInt().toUInt()
                )
                else -> throw IllegalArgumentException("Unknown coin format $formatVersion")
            }
        }

        /**
         * Writes the three low bytes, high first: 0x012345 becomes 01 23 45.
         */
        private fun putUInt24(buffer: ByteBuffer, value: Int) {
            buffer.put((value ushr 16).toByte())
            buffer.put((value ushr 8).toByte())
            buffer.put(value.toByte())
        }

        /**
         * Masking each byte with 0xFF stops sign extension, so a byte 0xFF is read as 255, not −1.
         */
        private fun getUInt24(buffer: ByteBuffer): Int =
            ((buffer.get().toInt() and 0xFF) shl 16) or
                ((buffer.get().toInt() and 0xFF) shl 8) or
                (buffer.get().toInt() and 0xFF)
    }
}
