package com.drabenia.nfccoin.ui

internal class UpdateReissueRef(private val viewModel: MainViewModel) : Function1<String, Unit> {
    /**
     * Forwards the code string as is to updateReissue on the bound MainViewModel.
     */
    override fun invoke(code: String) {
        viewModel.updateReissue(code)
    }
}
