package com.drabenia.nfccoin.ui

/**
 * A two-argument callback that passes the Long id and the String value, in that order, to
 * MainViewModel.openAccesoDetail.
 */
internal class OpenAccesoDetail(private val viewModel: MainViewModel) : (Long, String) -> Unit {
    override fun invoke(id: Long, value: String) {
        viewModel.openAccesoDetail(id, value)
    }
}
