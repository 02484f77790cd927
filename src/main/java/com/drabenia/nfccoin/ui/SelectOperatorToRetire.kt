package com.drabenia.nfccoin.ui

/**
 * Forwards a nullable Long id to MainViewModel.selectOperatorToRetire, passing null through as
 * well.
 */
internal class SelectOperatorToRetire(private val viewModel: MainViewModel) : (Long?) -> Unit {
    override fun invoke(id: Long?) {
        viewModel.selectOperatorToRetire(id)
    }
}
