package com.drabenia.nfccoin.ui

/**
 * A null id is passed on as is, not filtered out here.
 */
internal class AppRootSelectOperatorToRetire109(private val viewModel: MainViewModel) : (Long?) -> Unit {
    override fun invoke(id: Long?) {
        viewModel.selectOperatorToRetire(id)
    }
}
