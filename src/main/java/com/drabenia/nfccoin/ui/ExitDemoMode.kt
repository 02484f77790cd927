/*
 * Lets callers trigger the view model's exitDemoMode through an ordinary () -> Unit value.
 */
package com.drabenia.nfccoin.ui

internal class ExitDemoMode(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.exitDemoMode()
    }
}
