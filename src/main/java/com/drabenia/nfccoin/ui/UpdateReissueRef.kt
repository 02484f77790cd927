package com.drabenia.nfccoin.ui

internal class UpdateReissueRef(private val viewModel: MainViewModel) : Function1<String, Unit> {
    /**
     * Forwards the reason string as is to updateReissue on the bound MainViewModel.
     */
    override fun invoke(reason: String) {
        viewModel.updateReissue(reason)
    }
}
