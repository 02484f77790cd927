/*
 * Binds one product to an edit callback as a no-argument handler.
 */
package com.drabenia.nfccoin.ui.screens

import com.drabenia.nfccoin.data.db.ProductEntity

private class EditProductAction(
    private val onEdit: (ProductEntity) -> Unit,
    private val product: ProductEntity
) : () -> Unit {
    override fun invoke() = onEdit(product)
}
