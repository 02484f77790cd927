package com.drabenia.nfccoin.ui.screens

private class ItemsIndexedContentType<T>(
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * An index out of range still throws here, even though the result is always null.
     */
    override fun invoke(index: Int): Any? {
        // Items carry no content type; the item is still read for the index.
        items[index]
        return null
    }
}
