/*
 * Invoking it calls openOperatorAdmin on the view model it was built with.
 */
package com.drabenia.nfccoin.ui

internal class OpenOperatorAdmin(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openOperatorAdmin()
    }
}
