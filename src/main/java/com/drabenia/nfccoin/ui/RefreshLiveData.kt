package com.drabenia.nfccoin.ui

/**
 * Calls MainViewModel.refreshLiveData, the same target as AppRootRefreshLiveData10.
 */
internal class RefreshLiveData(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshLiveData()
    }
}
