package com.drabenia.nfccoin.ui

/**
 * isEditing is true only when id is set. A null id means a new product.
 */
data class ProductDraft(
    val id: Long? = null,         // null = crear nuevo
    val name: String = "",
    val priceText: String = "",   // precio tal como se teclea
    val colorIndex: Int = 0,
    val error: String? = null,
) { val isEditing get() = id != null }
