package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.core.ServerUrl
import com.drabenia.nfccoin.core.TerminalRole
import com.drabenia.nfccoin.crypto.Base64Compat
import com.drabenia.nfccoin.crypto.KeystoreMasterKeyProvider
import com.drabenia.nfccoin.data.AppSettings
import com.drabenia.nfccoin.sync.Canonical
import com.drabenia.nfccoin.sync.ProvisioningBlob

/** Guarda/borra el estado de aprovisionamiento y su respuesta firmada. */
class ProvisioningStore(
    private val settings: AppSettings,
    private val masterKeyProvider: KeystoreMasterKeyProvider,
) {

    /** Aplica un aprovisionamiento firmado y borra cualquier material sensible temporal. */
    fun apply(payload: ProvisioningPayload) {
        val masterKey = Base64Compat.decode(payload.masterKeyBase64)
        // On first enrollment the signature is checked against the key the payload itself carries.
        // That key is stored below and becomes the only signer refresh accepts.
        require(payload.signature.verify(payload.canonical(), payload.serverPublicKeyBase64)) {
            "El aprovisionamiento no viene firmado por el servidor"
        }

        masterKeyProvider.provision(
            masterKey = masterKey,
            companyId = payload.companyId,
            eventId = payload.eventId,
            keyVersion = payload.keyVersion,
        )
        settings.apiToken = payload.apiToken
        settings.serverPublicKey = payload.serverPublicKeyBase64
        settings.role = TerminalRole.fromNameOrDefault(payload.role)
        settings.allowDegradedPayments = payload.allowDegradedPayments
        settings.allowDegradedTopups = payload.allowDegradedTopups
        settings.coinPriceCents = payload.coinPriceCents
        settings.companyName = payload.companyName
        settings.eventName = payload.eventName
        settings.voucherPublicKey = payload.voucherPublicKeyBase64
        // The stored blob keeps the signed fields so verifyStoredRole and the degraded-policy
        // checks can re-verify them later against serverPublicKey.
        settings.provisioningBlob = payload.toBlob()
        settings.ticketingPublished = payload.ticketingPublished
        aplicarDirecciones(payload)
        // Fuerza a volver a descargar el catálogo de productos.
        settings.productCatalogVersion = 0L

        // This wipes the decoded key bytes. It runs only if nothing above threw.
        masterKey.fill(0)
    }

    /**
     * Refresca los datos de una llave ya aprovisionada desde un handshake de sync firmado.
     * Verifica la firma contra la llave pública YA guardada y exige que el payload
     * reclame la MISMA llave, así no se puede cambiar de firmante. Materializa la
     * masterKey nueva en el Keystore y la descarta.
     */
    fun refresh(payload: ProvisioningPayload): Boolean {
        val llaveTerminal = settings.serverPublicKey
        // Refresh only accepts the signer already stored. A missing or blank stored key, or a
        // payload naming another key, returns false with nothing changed.
        if (llaveTerminal.isNullOrBlank() || payload.serverPublicKeyBase64 != llaveTerminal) return false
        if (!payload.signature.verify(payload.canonical(), llaveTerminal)) return false

        // Anti-rollback: `issued_at_ms` lo firma el servidor, así que un dato obsoleto
        // (captura vieja con rol/precio anteriores) lleva un emisión más antigua que
        // la política ya aplicada. Se rechaza para que un bloqueo/ascenso previo no
        // pueda revertirse reproduciendo un handshake firmado anterior.
        val emisionActual = ProvisioningBlob.issuedAtMsFrom(settings.provisioningBlob, llaveTerminal)
        // If the stored blob yields no issuance time (null), any issuedAtMs passes. An equal
        // timestamp is accepted because only a strictly older one is refused.
        if (emisionActual != null && payload.issuedAtMs < emisionActual) return false

        val masterKey = Base64Compat.decode(payload.masterKeyBase64)
        masterKeyProvider.provision(
            masterKey = masterKey,
            companyId = payload.companyId,
            eventId = payload.eventId,
            keyVersion = payload.keyVersion,
        )
        // Refresh never rewrites apiToken or serverPublicKey, so the signer fixed at apply stays
        // in place.
        settings.role = TerminalRole.fromNameOrDefault(payload.role)
        settings.allowDegradedPayments = payload.allowDegradedPayments
        settings.allowDegradedTopups = payload.allowDegradedTopups
        settings.coinPriceCents = payload.coinPriceCents
        // Company and event names, terminal counts and ticketingPublished are not part of
        // canonical(), so the signature does not cover them.
        settings.companyName = payload.companyName
        settings.eventName = payload.eventName
        settings.voucherPublicKey = payload.voucherPublicKeyBase64
        // This blob is also the baseline the rollback check reads next time. Writing it on every
        // accepted refresh moves that baseline forward.
        settings.provisioningBlob = payload.toBlob()
        aplicarDirecciones(payload)
        // Conteos de terminales del último sync.
        settings.terminalsOnline = payload.terminalsOnline
        settings.terminalsOnlineByRole = payload.terminalsOnlineByRole
        settings.ticketingPublished = payload.ticketingPublished

        masterKey.fill(0)
        return true
    }

    /** Rol leído del blob firmado guardado. */
    fun verifyStoredRole(): TerminalRole =
        ProvisioningBlob.roleFrom(
            settings.provisioningBlob,
            settings.serverPublicKey,
        )

    /** Política de degradación (pagos) leída del blob firmado guardado. */
    fun verifyDegradedPolicy(): Boolean =
        ProvisioningBlob.allowsDegradedPayments(settings.provisioningBlob, settings.serverPublicKey)

    /** Política de degradación (recargas) leída del blob firmado guardado. */
    fun verifyDegradedTopupPolicy(): Boolean =
        ProvisioningBlob.allowsDegradedTopups(settings.provisioningBlob, settings.serverPublicKey)

    /** Olvida el aprovisionamiento y borra el material sensible de aplicación. */
    fun forget() {
        settings.clearEnrollment()
        settings.coinPriceCents = 0L
        settings.terminalsOnline = null
        settings.ticketingPublished = false
        // Resetting the catalog version makes the next enrollment download the catalog again.
        settings.productCatalogVersion = 0L
        masterKeyProvider.eraseMasterKeyMaterial()
    }

    /**
     * Enrolled means an API token is present and the server URL is non-empty.
     */
    fun isEnrolled(): Boolean =
        settings.apiToken != null && settings.serverUrl.isNotEmpty()

    /** Fusiona las URL del servidor con las ya guardadas. */
    private fun aplicarDirecciones(p: ProvisioningPayload) {
        settings.eventServerUrl = ServerUrl.merge(settings.eventServerUrl, p.eventServerUrl)
        settings.cloudUrl = ServerUrl.merge(settings.cloudUrl, p.cloudUrl)
    }

    /** El blob firmado del aprovisionamiento (con los campos firmados). */
    private fun ProvisioningPayload.toBlob(): String = ProvisioningBlob.encode(
        signature = signature, companyId = companyId, eventId = eventId,
        keyVersion = keyVersion, role = role, terminalUuid = terminalUuid,
        masterKeyBase64 = masterKeyBase64, issuedAtMs = issuedAtMs,
        allowDegradedPayments = allowDegradedPayments,
        allowDegradedTopups = allowDegradedTopups, coinPriceCents = coinPriceCents,
        eventServerUrl = eventServerUrl, cloudUrl = cloudUrl,
        voucherPublicKeyBase64 = voucherPublicKeyBase64,
    )

    /** El canónico del aprovisionamiento que verifica la firma del servidor. */
    private fun ProvisioningPayload.canonical(): ByteArray = Canonical.provisioning(
        companyId = companyId, eventId = eventId, keyVersion = keyVersion,
        role = role, terminalUuid = terminalUuid, masterKeyBase64 = masterKeyBase64,
        issuedAtMs = issuedAtMs, allowDegradedPayments = allowDegradedPayments,
        allowDegradedTopups = allowDegradedTopups, coinPriceCents = coinPriceCents,
        eventServerUrl = eventServerUrl, cloudUrl = cloudUrl,
        voucherPublicKeyBase64 = voucherPublicKeyBase64,
    )

    /**
     * The receiver is the signature string being checked.
     */
    private fun String.verify(canonical: ByteArray, publicKeyBase64: String?): Boolean =
        ProvisioningBlob.verify(canonical, this, publicKeyBase64)
}
