package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.nfc.CoinTag
import com.drabenia.nfccoin.nfc.SimulatedCoinBank

/**
 * Simulator-only: present a simulated tag from [bank] and return it.
 */
internal class SimulatedTapAction(
    private val bank: SimulatedCoinBank,
    private val index: Int,
    private val failAfter: Int?,
) {
    /**
     * index and failAfter go to the bank unchanged.
     */
    suspend operator fun invoke(): CoinTag = bank.present(index, failAfter)
}
