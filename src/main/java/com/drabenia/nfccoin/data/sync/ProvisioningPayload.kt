package com.drabenia.nfccoin.data.sync

/**
 * Required fields come after defaulted ones, so callers must pass signature, apiToken and
 * serverPublicKeyBase64 by name to keep the defaults. The generated equals and copy cover every
 * property.
 */
data class ProvisioningPayload(
    val companyId: Long,
    val companyName: String,
    val eventId: Int,
    val eventName: String,
    val keyVersion: Int,
    val role: String,
    val terminalUuid: String,
    val masterKeyBase64: String,
    val issuedAtMs: Long,
    val allowDegradedPayments: Boolean,
    val allowDegradedTopups: Boolean,
    /** Coin price in minor units (cents). */
    val coinPriceCents: Long = 0,
    val eventServerUrl: String = "",
    val cloudUrl: String = "",
    /** Voucher public key, base64. Empty by default. */
    val voucherPublicKeyBase64: String = "",
    val signature: String,
    val apiToken: String,
    /** Server public key, base64. */
    val serverPublicKeyBase64: String,
    val terminalsOnline: Int? = null,
    val operatorId: Long? = null,
    /** Operator display name. */
    val operatorName: String? = null,
    /** Online terminal count by role. */
    val terminalsOnlineByRole: Map<String, Int> = emptyMap(),
    val ticketingPublished: Boolean = false,
)
