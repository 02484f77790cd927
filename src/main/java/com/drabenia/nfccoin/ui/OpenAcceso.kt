/*
 * Wraps the view model's openAcceso as a no-argument function value.
 */
package com.drabenia.nfccoin.ui

internal class OpenAcceso(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openAcceso()
    }
}
