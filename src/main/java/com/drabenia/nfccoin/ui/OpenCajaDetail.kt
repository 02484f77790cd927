package com.drabenia.nfccoin.ui

/**
 * A one-argument callback that hands the Long id unchanged to MainViewModel.openCajaDetail.
 */
internal class OpenCajaDetail(private val viewModel: MainViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.openCajaDetail(id)
    }
}
