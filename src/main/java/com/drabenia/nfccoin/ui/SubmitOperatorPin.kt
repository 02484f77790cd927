package com.drabenia.nfccoin.ui

/**
 * Wraps MainViewModel.submitOperatorPin as a no-argument callback that holds the view model.
 */
internal class SubmitOperatorPin(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submitOperatorPin()
    }
}
