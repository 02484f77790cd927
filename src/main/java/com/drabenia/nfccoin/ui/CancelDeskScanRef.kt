package com.drabenia.nfccoin.ui

internal class CancelDeskScanRef(private val viewModel: MainViewModel) : Function0<Unit> {
    /**
     * Each call forwards to viewModel.cancelDeskScan.
     */
    override fun invoke() {
        viewModel.cancelDeskScan()
    }
}
