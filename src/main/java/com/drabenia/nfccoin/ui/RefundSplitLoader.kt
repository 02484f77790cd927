package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.RefundSplit
import com.drabenia.nfccoin.data.sync.CoinApiClient

/**
 * Derive cash vs card refund proportions from the coin's per-channel top-up
 * totals. Best-effort: a failure leaves the refund without a split.
 */
internal class RefundSplitLoader(
    private val client: CoinApiClient?,
    private val model: MainViewModel,
    private val uidHex: String,
    private val balanceCents: Long,
) {
    suspend operator fun invoke() {
        val coin = runCatching { client?.lookupCoin(uidHex) }.getOrNull()
        val split = coin?.let {
            RefundSplit.proportional(balanceCents, it.topupCashCents, it.topupCardCents,
                it.topupUnknownCents, it.topupOnlineCents)
        }
        // Read after the lookup; if the refund was dismissed or now belongs to another coin, this
        // split is dropped.
        val refund = model._state.value.refund ?: return
        if (refund.uidHex != uidHex) return
        // busy ends even when split is null, so a failed lookup does not leave the refund
        // loading.
        model._state.value = model._state.value.copy(refund = refund.copy(split = split, busy = false))
    }
}
