/*
 * Calls MainViewModel.goHome each time it is invoked, like the other GoHome callbacks.
 */
package com.drabenia.nfccoin.ui

internal class GoHomeFromRefundConfirm(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goHome()
    }
}
