/*
 * Wraps MainViewModel.openCoinPrice so it can be handed out as a callback.
 */
package com.drabenia.nfccoin.ui

internal class OpenCoinPrice(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openCoinPrice()
    }
}
