/*
 * A no-argument function value that forwards to the view model's openDeskClose.
 */
package com.drabenia.nfccoin.ui

internal class OpenDeskClose(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openDeskClose()
    }
}
