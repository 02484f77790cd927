package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.sync.Canonical

/**
 * Snapshot firmado de cajas.
 */
data class CashDeskListPayload(
    val eventId: Int,
    val version: Long,
    val generatedAtMs: Long,
    val expiresAtMs: Long,
    val desks: List<Canonical.CashDeskLine>,
    val signature: String,
)
