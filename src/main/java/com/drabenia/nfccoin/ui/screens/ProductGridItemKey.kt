package com.drabenia.nfccoin.ui.screens

import com.drabenia.nfccoin.data.db.ProductEntity

/**
 * Turns a grid index into the key of the product at that index.
 */
class ProductGridItemKey(
    private val key: (ProductEntity) -> Any,
    private val items: List<ProductEntity>,
) : Function1<Int, Any> {
    override operator fun invoke(p1: Int): Any {
        return key.invoke(items[p1])
    }
}
