/*
 * A () -> Unit value that simply calls MainViewModel.goHome when invoked.
 */
package com.drabenia.nfccoin.ui

internal class GoHome(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goHome()
    }
}
