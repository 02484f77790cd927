/*
 * Adapts a key function over index and item into a lookup by index alone.
 */
package com.drabenia.nfccoin.ui.screens

private class ItemsIndexedKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
