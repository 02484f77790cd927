/*
 * One history record: amount, balance before and after, counter, optional operator name and
 * signature result.
 */
package com.drabenia.nfccoin.core

data class CoinHistoryEntry(
    val transactionId: String,
    val type: String,
    val amountCents: Long,
    val previousBalanceCents: Long,
    val newBalanceCents: Long,
    val counter: Long,
    val operatorName: String?,
    val atText: String,
    val signatureOk: Boolean
)
