package com.drabenia.nfccoin.ui

/**
 * Wraps MainViewModel.openCajasTotal as a no-argument callback that holds the view model.
 */
internal class OpenCajasTotal(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openCajasTotal()
    }
}
