package com.drabenia.nfccoin.ui

/**
 * Passes the caller's String to MainViewModel.updateDeclaredCash exactly as received, without
 * parsing it.
 */
internal class UpdateDeclaredCash(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(cash: String) {
        viewModel.updateDeclaredCash(cash)
    }
}
