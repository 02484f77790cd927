/*
 * One charge line, checked on construction: a price in cents that is not negative, a positive
 * quantity, and an optional consumption type index.
 */
package com.drabenia.nfccoin.domain

import com.drabenia.nfccoin.core.CoinEntitlements

data class ChargeLine(
    val priceCents: Long,
    val quantity: Int,
    val consumptionType: Int? = null
) {
    init {
        require(priceCents >= 0L) { "Precio negativo" }
        require(quantity > 0) { "Cantidad no positiva" }
        // A type, when given, must be a valid index into the entitlement arrays that
        // ConsumptionPlan.of reads and writes.
        require(consumptionType == null || consumptionType in 0 until CoinEntitlements.CONSUMPTION_TYPES)
    }
}
