/*
 * Wraps MainViewModel.askLogOut as a no-argument function value that can be passed around.
 */
package com.drabenia.nfccoin.ui

internal class AskLogOut(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.askLogOut()
    }
}
