package com.drabenia.nfccoin.data

/**
 * Always returns false, whatever the arguments; no parameter is read.
 */
internal suspend fun rejectAuthorization(
    transactionId: String,
    uid: String,
    balanceCents: Long,
    requestedCents: Long,
    type: String,
    amountCents: Long,
    method: String?,
    voucherId: String?
): Boolean = false
