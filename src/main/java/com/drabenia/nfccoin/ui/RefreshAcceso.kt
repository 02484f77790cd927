package com.drabenia.nfccoin.ui

/**
 * Wraps MainViewModel.refreshAcceso as a no-argument callback that holds the view model.
 */
internal class RefreshAcceso(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshAcceso()
    }
}
