/*
 * Default authorization for CoinRepository: ignores every argument and returns false, meaning
 * never degraded.
 */
package com.drabenia.nfccoin.data

internal suspend fun authorizeNotDegraded(
    authorizationId: String,
    uidHex: String,
    counter: Long,
    balanceCents: Long,
    type: String,
    amountCents: Long,
    paymentMethod: String?,
    voucherId: String?
): Boolean = false
