/*
 * Works out how a list of charge lines is paid, using entitlements first and money for the rest.
 */
package com.drabenia.nfccoin.domain

import com.drabenia.nfccoin.core.CoinEntitlements
import kotlin.math.min

data class ConsumptionPlan(
    val used: IntArray,
    val moneyCents: Long
) {
    /**
     * True when at least one unit of any consumption type is covered by entitlements.
     */
    val usesAny: Boolean get() = used.any { it > 0 }

    /**
     * Compares array contents rather than references, because data-class equality on an IntArray
     * would use identity.
     */
    override fun equals(other: Any?): Boolean = other is ConsumptionPlan &&
        used.contentEquals(other.used) && moneyCents == other.moneyCents
    override fun hashCode(): Int = 31 * used.contentHashCode() + moneyCents.hashCode()

    companion object {
        // Covers each line from the available entitlements first; the rest is charged in money.
        fun of(lines: List<ChargeLine>, available: CoinEntitlements): ConsumptionPlan {
            val entitlements = available.consumptions
            val used = IntArray(CoinEntitlements.CONSUMPTION_TYPES)
            var money = 0L
            for (line in lines) {
                val type = line.consumptionType
                // For example, 3 units at 250 cents with 2 entitlements left use 2 entitlements
                // and add 250 cents.
                val usedQty = if (type == null) 0 else min(line.quantity, entitlements[type])
                if (type != null) {
                    // Reducing the count means later lines of the same type only draw on what
                    // remains.
                    entitlements[type] -= usedQty
                    used[type] += usedQty
                }
                money += line.priceCents * (line.quantity - usedQty)
            }
            return ConsumptionPlan(used, money)
        }
    }
}
