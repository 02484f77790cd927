/*
 * Holds one immutable snapshot of a diagnostic tag read, pairing coin-side values with the
 * terminal's own company, event and key version, alongside hardware details, raw hex dumps and
 * per-slot status.
 */
package com.drabenia.nfccoin.domain

import com.drabenia.nfccoin.core.CoinHeader

/**
 * Coin-side ids and key version are nullable while the terminal's are not; companyMatches is
 * stored as passed in, not derived from them.
 */
data class DiagnosticsReport(
    val uidHex: String,
    val coinCompanyId: Long?,
    val terminalCompanyId: Long,
    val coinEventId: Int?,
    val terminalEventId: Int,
    val terminalEventName: String? = null,
    val coinKeyVersion: Int?,
    val terminalKeyVersion: Int,
    val companyMatches: Boolean,
    val technology: String,
    val maxTransceiveLength: Int,
    val versionHex: String?,
    val model: String,
    val vendorHex: String?,
    val qualifiedModel: Boolean,
    val uidWritable: Boolean?,
    val capabilityContainerHex: String,
    val lockDescription: String? = null,
    val lockHex: String? = null,
    val headerHex: String,
    val header: CoinHeader?,
    val slotAStatus: String,
    val slotACounter: Long?,
    val slotBStatus: String,
    val slotBCounter: Long?,
    val selectedSlot: String,
    val balanceCents: Long?,
    val coinId: Long?,
    val eventId: Int?,
    val pwdAuthStatus: String,
    val protectionDescription: String,
    val userMemoryDump: String,
    val debugNotes: List<String> = emptyList()
)
