package com.drabenia.nfccoin.domain

/**
 * Una línea del carrito de venta, con cantidad.
 * El carrito guarda estas líneas (con cantidad) en vez de [ChargeLine]
 * directamente, para poder incrementar/decrementar por producto.
 */
data class CartLine(
    val productId: Long,
    val name: String,
    val unitPriceCents: Long,
    val quantity: Int,
    val consumptionType: Int? = null,
    val containsAlcohol: Boolean = false,
) {
    /**
     * Recomputed on each access. Example: 250 cents × 3 = 750.
     */
    val totalCents: Long get() = unitPriceCents * quantity

    /** Convierte la línea en un [ChargeLine] con su cantidad. */
    fun toChargeLine(): ChargeLine =
        ChargeLine(unitPriceCents, quantity, consumptionType)
}
