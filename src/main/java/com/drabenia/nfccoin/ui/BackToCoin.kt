/*
 * Each invocation forwards, with no arguments, to the view model's backToCoin.
 */
package com.drabenia.nfccoin.ui

internal class BackToCoin(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backToCoin()
    }
}
