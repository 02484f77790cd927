package com.drabenia.nfccoin.ui

/**
 * Wraps MainViewModel.startRead as a no-argument callback that holds the view model.
 */
internal class StartRead(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startRead()
    }
}
