package com.drabenia.nfccoin.ui

internal class StartReissueWriteRef(private val viewModel: MainViewModel) : Function0<Unit> {
    /**
     * Every call reaches the view model fixed at construction.
     */
    override fun invoke() {
        viewModel.startReissueWrite()
    }
}
