/*
 * Each call forwards to MainViewModel.confirmShiftClose, with no arguments and no result.
 */
package com.drabenia.nfccoin.ui

internal class ConfirmShiftClose(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmShiftClose()
    }
}
