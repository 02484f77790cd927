/*
 * Wraps MainViewModel.onForeground as a no-argument callback that holds the view model.
 */
package com.drabenia.nfccoin.ui

internal class OnForeground(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onForeground()
    }
}
