/*
 * Immutable record of one coin event: amount and before/after balances in cents, counter,
 * terminal, optional operator and signature flag.
 */
package com.drabenia.nfccoin.data.sync

data class RemoteCoinEvent(
    val transactionId: String,
    val type: String,
    val amountCents: Long,
    val previousBalanceCents: Long,
    val newBalanceCents: Long,
    val counter: Long,
    val terminalUuid: String,
    val operatorName: String?,
    val at: String,
    val signatureOk: Boolean,
)
