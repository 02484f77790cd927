/*
 * A no-argument callback that calls MainViewModel.goHome on the view model it holds.
 */
package com.drabenia.nfccoin.ui

internal class GoHomeAfterTap(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goHome()
    }
}
