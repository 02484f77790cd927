package com.drabenia.nfccoin.data.sync

/**
 * Example: products totalling 300 and 200 with freeAmountCents 50 give billedCents 550. With no
 * products, it is just 50.
 */
data class LiveData(
    val eventName: String,
    val generatedAtMs: Long,
    val topupCents: Long,
    val topups: Int,
    val chargeCents: Long,
    val charges: Int,
    val refundCents: Long,
    val refunds: Int,
    val floatIssuedCents: Long,
    val floatOutstandingCents: Long,
    /** Consumo gratis, fuera de los productos. */
    val freeAmountCents: Long,
    val products: List<LiveProduct>,
    val productsAreEventWide: Boolean = true
) {
    /** Total de productos más el consumo gratis, en céntimos. */
    val billedCents: Long get() = products.sumOf { it.totalCents } + freeAmountCents

}
