package com.drabenia.nfccoin.ui

/**
 * Passes the caller's String to MainViewModel.updateOperatorPin exactly as received, without
 * checking it.
 */
internal class UpdateOperatorPin(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(pin: String) {
        viewModel.updateOperatorPin(pin)
    }
}
