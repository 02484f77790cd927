package com.drabenia.nfccoin.sync

import com.drabenia.nfccoin.core.Edition
import com.drabenia.nfccoin.core.TerminalRole
import com.drabenia.nfccoin.crypto.Base64Compat
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Parsing del blob firmado por el servidor tras el alta de terminal.
 *
 * Acepta los blobs actuales de 14 campos y mantiene lectura defensiva
 * de los formatos v5/v4/v3/v2 antiguos.
 */
object ProvisioningBlob {
    private const val SEPARATOR = "|"
    /**
     * This is the signature plus 13 signed fields, matching encode().
     */
    private const val FIELD_COUNT = 14

    // Formato reducido de las primeras implantaciones.
    private const val LEGACY_FIELD_COUNT_V2 = 9

    // Formato reducido intermedio.
    private const val LEGACY_FIELD_COUNT_V3 = 10

    // Formato anterior a las URLs de servidor.
    private const val LEGACY_FIELD_COUNT_V4 = 11

    // Formato anterior a voucher_public_key.
    private const val LEGACY_FIELD_COUNT_V5 = 13

    /** Serializa el blob en el mismo orden canonico que se firma. */
    fun encode(
        signature: String,
        companyId: Long,
        eventId: Int,
        keyVersion: Int,
        role: String,
        terminalUuid: String,
        masterKeyBase64: String,
        issuedAtMs: Long,
        allowDegradedPayments: Boolean,
        allowDegradedTopups: Boolean,
        coinPriceCents: Long,
        eventServerUrl: String,
        cloudUrl: String,
        voucherPublicKeyBase64: String = ""
    ): String = listOf(
        signature,
        companyId.toString(),
        eventId.toString(),
        keyVersion.toString(),
        role,
        terminalUuid,
        masterKeyBase64,
        issuedAtMs.toString(),
        if (allowDegradedPayments) "1" else "0",
        if (allowDegradedTopups) "1" else "0",
        coinPriceCents.toString(),
        eventServerUrl,
        cloudUrl,
        voucherPublicKeyBase64
    ).joinToString(SEPARATOR)

    /**
     * Rol del blob. Si no hay blob valido, rol por defecto.
     */
    fun roleFrom(
        blob: String?,
        serverPublicKeyBase64: String?,
        edition: Edition = Edition.CURRENT
    ): TerminalRole {
        val f = verified(blob, serverPublicKeyBase64)
        // Without a verified blob the unsigned role text is ignored and TerminalRole.DEFAULT is
        // returned.
        return f?.let { TerminalRole.fromNameOrDefault(it[4], edition) } ?: TerminalRole.DEFAULT
    }

    /** Indica si el blob permite cobros en modo degradado. */
    fun allowsDegradedPayments(blob: String?, serverPublicKeyBase64: String?): Boolean =
        verified(blob, serverPublicKeyBase64)?.get(8) == "1"

    /** Indica si el blob permite recargas en modo degradado; solo blobs con ese campo. */
    fun allowsDegradedTopups(blob: String?, serverPublicKeyBase64: String?): Boolean {
        val fields = verified(blob, serverPublicKeyBase64) ?: return false
        // V2 blobs have only 9 fields and lack this flag, so the size check returns false instead
        // of indexing past the end.
        return fields.size > 9 && fields[9] == "1"
    }

    /** Precio del coin al provisionar; 0 si no viene en el blob. */
    fun coinPriceCentsFrom(blob: String?, serverPublicKeyBase64: String?): Long {
        val fields = verified(blob, serverPublicKeyBase64) ?: return 0L
        // Formats older than V4 lack field 10. An unparsable price also falls back to 0.
        return if (fields.size > 10) fields[10].toLongOrNull() ?: 0L else 0L
    }

    /**
     * URL de sync server asignada al evento; vacia si no viene en el blob.
     */
    fun eventServerUrlFrom(blob: String?, serverPublicKeyBase64: String?): String =
        verified(blob, serverPublicKeyBase64)?.getOrNull(11).orEmpty()

    /** URL cloud; vacia si no viene en el blob. */
    fun cloudUrlFrom(blob: String?, serverPublicKeyBase64: String?): String =
        verified(blob, serverPublicKeyBase64)?.getOrNull(12).orEmpty()

    /**
     * Clave publica ECDSA (base64) con la que se verifican los vales.
     * Vacia si el blob no la trae.
     */
    fun voucherPublicKeyFrom(blob: String?, serverPublicKeyBase64: String?): String =
        verified(blob, serverPublicKeyBase64)?.getOrNull(13).orEmpty()

    /** Timestamp original de emision del blob firmado por el servidor. */
    fun issuedAtMsFrom(blob: String?, serverPublicKeyBase64: String?): Long? =
        verified(blob, serverPublicKeyBase64)?.getOrNull(7)?.toLongOrNull()

    /** Campos verificados o null si falta clave, formato desconocido o firma invalida. */
    private fun verified(blob: String?, serverPublicKeyBase64: String?): List<String>? {
        // Without both a blob and a key nothing is trusted, and every accessor falls back to its
        // default.
        if (blob == null || serverPublicKeyBase64 == null) return null
        // Kotlin's String.split treats "|" literally and keeps trailing empties, so encode() with
        // an empty voucher key still yields 14 fields.
        val f = blob.split(SEPARATOR)
        return try {
            // The field count selects the format. Each branch rebuilds the signed canonical bytes
            // from fields 1 onward, and f[0] is the signature itself.
            val canonical = when (f.size) {
                FIELD_COUNT -> Canonical.provisioning(
                    f[1].toLong(), f[2].toInt(), f[3].toInt(),
                    f[4], f[5], f[6], f[7].toLong(),
                    f[8] == "1", f[9] == "1", f[10].toLong(),
                    f[11], f[12], f[13]
                )
                LEGACY_FIELD_COUNT_V5 -> Canonical.legacyProvisioningV5(
                    f[1].toLong(), f[2].toInt(), f[3].toInt(),
                    f[4], f[5], f[6], f[7].toLong(),
                    f[8] == "1", f[9] == "1", f[10].toLong(),
                    f[11], f[12]
                )
                LEGACY_FIELD_COUNT_V4 -> Canonical.legacyProvisioningV4(
                    f[1].toLong(), f[2].toInt(), f[3].toInt(),
                    f[4], f[5], f[6], f[7].toLong(),
                    f[8] == "1", f[9] == "1", f[10].toLong()
                )
                LEGACY_FIELD_COUNT_V3 -> Canonical.legacyProvisioningV3(
                    f[1].toLong(), f[2].toInt(), f[3].toInt(),
                    f[4], f[5], f[6], f[7].toLong(),
                    f[8] == "1", f[9] == "1"
                )
                LEGACY_FIELD_COUNT_V2 -> Canonical.legacyProvisioningV2(
                    f[1].toLong(), f[2].toInt(), f[3].toInt(),
                    f[4], f[5], f[6], f[7].toLong(), f[8] == "1"
                )
                else -> return null
            }
            // Raw split fields are returned only after the signature over the rebuilt canonical
            // verifies. Callers index into this list by position.
            if (verify(canonical, f[0], serverPublicKeyBase64)) f else null
        } catch (e: Exception) {
            // A parse failure such as a non-numeric id or price rejects the blob the same way a
            // bad signature does.
            null
        }
    }

    /** Verifica la firma ECDSA/SHA256 del canonico. */
    fun verify(canonical: ByteArray, signatureB64: String, publicKeyB64: String?): Boolean = try {
        // The key is expected as base64 X.509 SubjectPublicKeyInfo bytes.
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64Compat.decode(publicKeyB64 ?: return false)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(canonical)
            verify(Base64Compat.decode(signatureB64))
        }
    } catch (e: Exception) {
        // Key or base64 decode errors count as an invalid signature, so this never throws.
        false
    }
}
