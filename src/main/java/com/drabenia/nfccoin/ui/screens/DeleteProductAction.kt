/*
 * Wraps a delete callback and one product into a no-argument handler that passes that product.
 */
package com.drabenia.nfccoin.ui.screens

import com.drabenia.nfccoin.data.db.ProductEntity

private class DeleteProductAction(
    private val onDelete: (ProductEntity) -> Unit,
    private val product: ProductEntity
) : () -> Unit {
    override fun invoke() = onDelete(product)
}
