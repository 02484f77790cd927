/*
 * Refund, run inside withAuthority with a null amount, so authorization uses the balance read.
 */
package com.drabenia.nfccoin.data

import com.drabenia.nfccoin.domain.OperationResult
import com.drabenia.nfccoin.nfc.CoinTag

internal suspend fun refundCoin(
    repository: CoinRepository,
    tag: CoinTag
): OperationResult =
    repository.coinService.refund(tag)
