package com.drabenia.nfccoin.ui

/**
 * Wraps MainViewModel.openOperadores as a no-argument callback that holds the view model.
 */
internal class OpenOperadores(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openOperadores()
    }
}
