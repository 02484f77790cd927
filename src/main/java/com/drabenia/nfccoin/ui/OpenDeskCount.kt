/*
 * Each invocation forwards, with no arguments, to MainViewModel.openDeskCount.
 */
package com.drabenia.nfccoin.ui

internal class OpenDeskCount(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openDeskCount()
    }
}
