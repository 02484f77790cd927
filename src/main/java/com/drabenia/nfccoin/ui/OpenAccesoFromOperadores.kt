package com.drabenia.nfccoin.ui

/**
 * Wraps MainViewModel.openAcceso as a no-argument callback that holds the view model.
 */
internal class OpenAccesoFromOperadores(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openAcceso()
    }
}
