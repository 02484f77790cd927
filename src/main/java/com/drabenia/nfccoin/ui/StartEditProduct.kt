/*
 * Adapts MainViewModel.startEditProduct to a (ProductEntity) -> Unit value, forwarding each
 * product as given.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.db.ProductEntity

internal class StartEditProduct(private val viewModel: MainViewModel) : (ProductEntity) -> Unit {
    override fun invoke(product: ProductEntity) {
        viewModel.startEditProduct(product)
    }
}
