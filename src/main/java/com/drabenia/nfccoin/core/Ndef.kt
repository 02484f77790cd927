package com.drabenia.nfccoin.core

import kotlin.text.Charsets

/**
 * Builder NDEF para el deep-link.
 *
 * Produce UN record NDEF URI bien formado (TNF=1 well-known, Type "U" 0x55,
 * URI code 0x04 = "https://") que cabe en los 40B reservados.
 * El dominio, la ruta y el UID hexadecimal van escritos en ASCII.
 *
 * Estructura producida:
 *   03 21 D1 01 1D 55 04 72 2E 6E 66 63 2E 65 78 61 6D 70 6C 65 2F <14B hex UID> FE 00...
 */
object Ndef {

    /** Dominio público y ruta base para el deep-link. URL final = DOMAIN_AND_PATH + uidHex. */
    const val DOMAIN_AND_PATH = "r.nfc.example/"

    private const val TLV_NDEF_MESSAGE: Int = 0x03
    private const val TLV_TERMINATOR: Int = 0xFE
    private const val USER_BYTES = 40
    private const val UID_HEX_LENGTH = 14
    private const val URI_CODE_HTTPS: Int = 0x04
    private const val TYPE_URI: Byte = 0x55 // 'U'

    /** Retorna exactamente las 40 B de usuario, padded con 0x00 tras el TLV terminator. */
    fun buildUriRecordBytes(uidHex: String): ByteArray {
        require(uidHex.length == UID_HEX_LENGTH) {
            "UID hex debe tener $UID_HEX_LENGTH caracteres, no ${uidHex.length}"
        }

        val tail = (DOMAIN_AND_PATH + uidHex).toByteArray(Charsets.US_ASCII)
        val payload = byteArrayOf(URI_CODE_HTTPS.toByte()) + tail

        val ndefRecord = byteArrayOf(
            0xD1.toByte(),      // MB=1 ME=1 SR=1 TNF=001 (well-known)
            0x01,               // type length = 1
            payload.size.toByte(),
            TYPE_URI,
        ) + payload

        val message = byteArrayOf(
            TLV_NDEF_MESSAGE.toByte(),
            ndefRecord.size.toByte(),
        ) + ndefRecord + byteArrayOf(TLV_TERMINATOR.toByte())

        check(message.size <= USER_BYTES) {
            "El NDEF (${message.size}B: '$DOMAIN_AND_PATH$uidHex') no cabe en los " +
                "${USER_BYTES}B reservados — acorta DOMAIN_AND_PATH"
        }
        return message + ByteArray(USER_BYTES - message.size)
    }
}
