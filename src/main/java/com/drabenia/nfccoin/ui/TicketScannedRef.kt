package com.drabenia.nfccoin.ui

internal class TicketScannedRef(private val viewModel: MainViewModel) : Function1<String, Unit> {
    /**
     * Passes the code through unchanged to viewModel.onTicketScanned.
     */
    override fun invoke(code: String) {
        viewModel.onTicketScanned(code)
    }
}
