/*
 * Wraps MainViewModel.refreshLiveData as a no-argument callback that holds the view model.
 */
package com.drabenia.nfccoin.ui

internal class AppRootRefreshLiveData10(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshLiveData()
    }
}
