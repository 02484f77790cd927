package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.drabenia.nfccoin.data.db.ProductEntity

/**
 * Adapts a per-product span function to the index-based form the lazy grid calls, looking up the
 * product first.
 */
class ProductGridItemSpan(
    private val span: (LazyGridItemSpanScope, ProductEntity) -> GridItemSpan,
    private val items: List<ProductEntity>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override operator fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        // p2 must be a valid index into items, or the lookup throws.
        return span.invoke(p1, items[p2])
    }
}
