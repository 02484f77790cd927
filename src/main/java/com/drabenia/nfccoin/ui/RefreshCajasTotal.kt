/*
 * A no-argument function value that forwards to MainViewModel.refreshCajasTotal.
 */
package com.drabenia.nfccoin.ui

internal class RefreshCajasTotal(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshCajasTotal()
    }
}
