package com.drabenia.nfccoin.data.sync

/**
 * A blank or whitespace-only name uses the fallback label. take(8) accepts shorter UUIDs.
 */
data class LiveProduct(
    val name: String,
    val productId: Int,
    val terminalUuid: String,
    val quantity: Int,
    val totalCents: Long
) {
    /** Sin nombre: etiqueta con el id del producto y el prefijo del terminal. */
    val label: String get() = name.ifBlank { "Producto local $productId · ${terminalUuid.take(8)}" }

}
