package com.drabenia.nfccoin.ui

/**
 * Wraps MainViewModel.refreshAccesoDetail as a no-argument callback that holds the view model.
 */
internal class RefreshAccesoDetail(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshAccesoDetail()
    }
}
