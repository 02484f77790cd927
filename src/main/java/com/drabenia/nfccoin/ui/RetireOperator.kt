package com.drabenia.nfccoin.ui

/**
 * Wraps MainViewModel.retireOperator as a no-argument callback that holds the view model.
 */
internal class RetireOperator(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retireOperator()
    }
}
