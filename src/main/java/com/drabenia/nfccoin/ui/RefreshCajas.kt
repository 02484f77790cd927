package com.drabenia.nfccoin.ui

/**
 * Wraps MainViewModel.refreshCajas as a no-argument callback that holds the view model.
 */
internal class RefreshCajas(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshCajas()
    }
}
