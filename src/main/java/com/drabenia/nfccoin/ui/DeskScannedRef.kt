package com.drabenia.nfccoin.ui

/**
 * Passes the scanned desk code to MainViewModel.onDeskScanned; arity 1 is its single String.
 */
internal class DeskScannedRef(private val viewModel: MainViewModel) : Function1<String, Unit> {
    override fun invoke(code: String) {
        viewModel.onDeskScanned(code)
    }
}
