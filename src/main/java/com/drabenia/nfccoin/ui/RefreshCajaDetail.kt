/*
 * Invoking it calls refreshCajaDetail on the view model it was constructed with.
 */
package com.drabenia.nfccoin.ui

internal class RefreshCajaDetail(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshCajaDetail()
    }
}
