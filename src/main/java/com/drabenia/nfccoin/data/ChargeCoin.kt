/*
 * Charges a multi-line sale on the coin. CoinRepository.charge runs it inside withAuthority; the
 * total goes only to the authorization, not here.
 */
package com.drabenia.nfccoin.data

import com.drabenia.nfccoin.domain.ChargeLine
import com.drabenia.nfccoin.domain.OperationResult
import com.drabenia.nfccoin.nfc.CoinTag

internal suspend fun chargeCoin(
    repository: CoinRepository,
    tag: CoinTag,
    lines: List<ChargeLine>,
    forbiddenForMinors: Boolean
): OperationResult =
    repository.coinService.charge(tag, lines, forbiddenForMinors)
