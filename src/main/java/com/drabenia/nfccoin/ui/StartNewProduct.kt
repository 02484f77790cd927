/*
 * Wraps the view model's startNewProduct as a no-argument function value.
 */
package com.drabenia.nfccoin.ui

internal class StartNewProduct(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startNewProduct()
    }
}
