/*
 * A no-argument callback that delegates directly to MainViewModel.goHome on the held view model.
 */
package com.drabenia.nfccoin.ui

internal class GoHomeFromTap(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goHome()
    }
}
