/*
 * A () -> Unit value that forwards each call to MainViewModel.openOperatorLogin.
 */
package com.drabenia.nfccoin.ui

internal class OpenOperatorLogin(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openOperatorLogin()
    }
}
