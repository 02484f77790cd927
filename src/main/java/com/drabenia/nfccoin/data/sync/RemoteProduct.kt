/*
 * Immutable product record priced in cents; consumptionType and category default to null, and
 * containsAlcohol to false.
 */
package com.drabenia.nfccoin.data.sync

data class RemoteProduct(
    val id: Long,
    val name: String,
    val priceCents: Long,
    val kind: String,
    val position: Int,
    val colorIndex: Int,
    val consumptionType: Int? = null,
    val category: String? = null,
    val containsAlcohol: Boolean = false,
)
