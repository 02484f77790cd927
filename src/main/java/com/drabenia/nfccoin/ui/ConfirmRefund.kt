/*
 * Each call forwards to MainViewModel.confirmRefund, with no arguments and no result.
 */
package com.drabenia.nfccoin.ui

internal class ConfirmRefund(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmRefund()
    }
}
