package com.drabenia.nfccoin.data

import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.domain.OperationResult
import com.drabenia.nfccoin.nfc.CoinTag

internal suspend fun creditCoin(
    paymentMethod: PaymentMethod,
    repository: CoinRepository,
    tag: CoinTag,
    amountCents: Long
): OperationResult {
    // A CORTESIA load passes a price of 0 to the coin service; every other payment method passes
    // the configured coin price.
    val price = if (paymentMethod == PaymentMethod.CORTESIA) 0L else repository.settings.coinPriceCents
    return repository.coinService.credit(tag, amountCents, price)
}
