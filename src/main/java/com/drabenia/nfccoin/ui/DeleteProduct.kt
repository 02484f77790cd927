/*
 * Adapts MainViewModel.deleteProduct to a (ProductEntity) -> Unit value, passing each product
 * straight through unchanged.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.db.ProductEntity

internal class DeleteProduct(private val viewModel: MainViewModel) : (ProductEntity) -> Unit {
    override fun invoke(product: ProductEntity) {
        viewModel.deleteProduct(product)
    }
}
