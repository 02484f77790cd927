/*
 * Builds the fixed 66-byte canonical form of a voucher, reads single fields back out of it, and
 * wraps canonical bytes plus a DER signature into an ITV1.-prefixed base64url QR string. qrPayload
 * appends the signature after the canonical bytes, and splitQr undoes this by cutting at LENGTH.
 * The readers then take only the canonical part, at byte offsets that must match the write order
 * in build.
 */
package com.drabenia.nfccoin.sync

import com.drabenia.nfccoin.core.Hex
import com.drabenia.nfccoin.crypto.Base64Compat
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

/**
 * Bytes canónicos del vale COINVALE1 y su empaquetado en el QR `ITV1.`.
 */
object VoucherCanonical {
    const val MAGIC = "COINVALE1"
    /**
     * Field sizes in build order are magic, voucher UUID, company, tag event, amount, expiry
     * seconds, payment reference hash and target UID.
     */
    const val LENGTH = 66  // 9 + 16 + 4 + 2 + 4 + 8 + 16 + 7
    const val QR_PREFIX = "ITV1."

    /** Construye los 66 bytes canónicos del vale. */
    fun build(
        voucherId: String,
        companyId: Long,
        tagEventId: Int,
        amountCents: Long,
        expiresAtSeconds: Long,
        paymentIntentId: String,
        targetUidHex: String? = null
    ): ByteArray {
        // ByteBuffer is big-endian by default, so every multi-byte field is written most
        // significant byte first into exactly 66 bytes.
        val buf = ByteBuffer.allocate(LENGTH)
        buf.put(MAGIC.toByteArray(Charsets.US_ASCII))
        buf.put(uuidToBytes(voucherId))
        buf.putInt(companyId.toInt())
        buf.putShort(tagEventId.toShort())
        buf.putInt(amountCents.toInt())
        buf.putLong(expiresAtSeconds)
        buf.put(paymentRef(paymentIntentId))
        buf.put(targetUidBytes(targetUidHex))
        return buf.array()
    }

    /** Empaqueta `canonical || der` en `ITV1.` + base64url sin padding. */
    fun qrPayload(canonical: ByteArray, derSignature: ByteArray): String =
        QR_PREFIX + base64Url(canonical + derSignature)

    /** Separa un QR `ITV1.` en sus bytes canónicos y su firma DER. */
    fun splitQr(payload: String): Pair<ByteArray, ByteArray> {
        require(payload.startsWith(QR_PREFIX)) { "prefijo de vale desconocido" }
        val body = payload.substring(QR_PREFIX.length)
        val raw = base64UrlDecode(body)
        // The check is strictly greater than LENGTH, so a payload holding canonical bytes with an
        // empty signature is rejected.
        require(raw.size > LENGTH) { "QR de vale corrupto" }
        return raw.copyOfRange(0, LENGTH) to raw.copyOfRange(LENGTH, raw.size)
    }

    /** voucher_id UUID contenido en los bytes canónicos. */
    fun voucherIdFrom(canonical: ByteArray): String {
        require(canonical.size == LENGTH) { "canonico de vale con longitud invalida" }
        val buf = ByteBuffer.wrap(canonical.copyOfRange(9, 25))
        return UUID(buf.getLong(), buf.getLong()).toString()
    }

    /** amount_cents contenido en los bytes canónicos. */
    fun amountCentsFrom(canonical: ByteArray): Long {
        require(canonical.size == LENGTH) { "canonico de vale con longitud invalida" }
        // Offset 31 skips the magic, UUID, company and tag event fields (9+16+4+2). Masking reads
        // the four bytes as unsigned, so FF FF FF FF gives 4294967295, not -1.
        return (ByteBuffer.wrap(canonical, 31, 4).int.toLong() and 0xFFFFFFFFL)
    }

    /** expires_at en milisegundos para el modelo local. */
    fun expiresAtMsFrom(canonical: ByteArray): Long {
        require(canonical.size == LENGTH) { "canonico de vale con longitud invalida" }
        // Offset 35 follows the amount field, and the stored seconds are scaled to milliseconds,
        // so 60 becomes 60000.
        return ByteBuffer.wrap(canonical, 35, 8).long * 1000L
    }

    private fun uuidToBytes(uuid: String): ByteArray {
        val u = UUID.fromString(uuid)
        val buf = ByteBuffer.allocate(16)
        buf.putLong(u.mostSignificantBits)
        buf.putLong(u.leastSignificantBits)
        return buf.array()
    }

    /** SHA-256 truncado a 16 bytes. */
    private fun paymentRef(paymentIntentId: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(paymentIntentId.toByteArray())
            .copyOfRange(0, 16)

    private fun targetUidBytes(targetUidHex: String?): ByteArray {
        // A null target gives seven zero bytes, so the layout keeps its fixed length.
        if (targetUidHex == null) return ByteArray(7)
        val bytes = Hex.decode(targetUidHex)
        require(bytes.size == 7) { "target_uid tiene que ser de 7 bytes" }
        return bytes
    }

    private fun base64Url(bytes: ByteArray): String =
        Base64Compat.encode(bytes).replace('+', '-').replace('/', '_').trimEnd('=')

    private fun base64UrlDecode(text: String): ByteArray {
        val standard = text.replace('-', '+').replace('_', '/')
        // Restores the padding that base64Url strips: a 10-character body gets (4 - 2) % 4 = 2 '='
        // characters, and a multiple of 4 gets none.
        val padding = (4 - standard.length % 4) % 4
        return Base64Compat.decode(standard + "=".repeat(padding))
    }
}
