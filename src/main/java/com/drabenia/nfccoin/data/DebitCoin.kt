/*
 * Single-amount sale. CoinRepository.debit runs it inside withAuthority after the blocklist and
 * refund checks and any pending recharge.
 */
package com.drabenia.nfccoin.data

import com.drabenia.nfccoin.domain.OperationResult
import com.drabenia.nfccoin.nfc.CoinTag

internal suspend fun debitCoin(
    repository: CoinRepository,
    tag: CoinTag,
    amountCents: Long,
    forbiddenForMinors: Boolean
): OperationResult =
    repository.coinService.debit(tag, amountCents, forbiddenForMinors)
