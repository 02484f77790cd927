/*
 * Holds the refund screen's state for one coin: its UID, typed ID, balance, and either a computed
 * split or a chosen payment method.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.RefundSplit
import com.drabenia.nfccoin.data.db.PaymentMethod

data class RefundState(
    val uidHex: String = "",
    val coinIdText: String = "",
    val balanceCents: Long = 0,
    val split: RefundSplit? = null,        // si != null, ya hay desglose
    val chosenMethod: PaymentMethod? = null, // necesario cuando split == null
    val busy: Boolean = false,
    val error: String? = null,
) {
    /**
     * Computed on each read from split alone, so copying the state with a new split changes it
     * without touching chosenMethod.
     */
    val needsMethod get() = split == null
}
