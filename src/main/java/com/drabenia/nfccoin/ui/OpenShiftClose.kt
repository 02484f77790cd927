/*
 * Each invocation forwards, with no arguments, to the view model's openShiftClose.
 */
package com.drabenia.nfccoin.ui

internal class OpenShiftClose(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openShiftClose()
    }
}
