/*
 * Invoking it calls startRefund on the view model it was built with.
 */
package com.drabenia.nfccoin.ui

internal class StartRefund(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startRefund()
    }
}
