package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.AmountInput

/** Form state for setting a coin's price. */
data class CoinPriceForm(
    val text: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val saved: Boolean = false
) {
    /**
     * Computed from text on every read, so it always matches the current input.
     */
    val cents: Long get() = AmountInput.toCents(text)
}
