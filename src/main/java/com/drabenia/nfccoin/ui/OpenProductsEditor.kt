/*
 * Wraps openProductsEditor on the shared view model as a function value.
 */
package com.drabenia.nfccoin.ui

internal class OpenProductsEditor(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openProductsEditor()
    }
}
