/*
 * Wraps the view model's openTopUp as a plain () -> Unit value.
 */
package com.drabenia.nfccoin.ui

internal class OpenTopUp(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openTopUp()
    }
}
