/*
 * Passes the given list of Long ids unchanged to reorderProducts.
 */
package com.drabenia.nfccoin.ui

internal class ReorderProducts(private val viewModel: MainViewModel) : (List<Long>) -> Unit {
    override fun invoke(ids: List<Long>) {
        viewModel.reorderProducts(ids)
    }
}
