package com.drabenia.nfccoin.data

import com.drabenia.nfccoin.data.db.ProductEntity

/** Pure reorder helpers for the product grid — no Android deps. */
object ProductOrder {

    /** Move the element at [from] to index [to]; out-of-range or no-op moves return the list as-is. */
    fun <T> move(list: List<T>, from: Int, to: Int): List<T> {
        if (from == to) return list
        if (from !in list.indices || to !in list.indices) return list
        return buildList(list.size) {
            addAll(list)
            // removeAt shrinks the copy first, so to indexes the shortened list; e.g. [a,b,c] with
            // from 0, to 2 gives [b,c,a].
            add(to, removeAt(from))
        }
    }

    /** Assign contiguous positions 0..n-1 and keep only rows whose position actually changed. */
    fun renumber(ordered: List<ProductEntity>): List<ProductEntity> =
        ordered.mapIndexedNotNull { index, product ->
            if (product.position == index) null else product.copy(position = index)
        }
}
