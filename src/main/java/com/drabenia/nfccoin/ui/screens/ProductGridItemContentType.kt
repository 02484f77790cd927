package com.drabenia.nfccoin.ui.screens

import com.drabenia.nfccoin.data.db.ProductEntity

/**
 * Gives each grid index the content type of its product.
 */
class ProductGridItemContentType(
    private val contentType: (ProductEntity) -> Any?,
    private val items: List<ProductEntity>,
) : Function1<Int, Any?> {
    override operator fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}
