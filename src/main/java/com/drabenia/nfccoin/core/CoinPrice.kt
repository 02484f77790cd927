/*
 * Computes the one-time device fee and the balance that remains after the first top-up. Bit 0 of
 * the flags marks the fee as paid.
 */
package com.drabenia.nfccoin.core

object CoinPrice {
    const val MAX_PRICE_CENTS = 5000L

    const val FLAG_PAID = 1

    fun alreadyPaid(flags: Int): Boolean =
        flags and FLAG_PAID != 0

    fun markPaid(flags: Int): Int =
        flags or FLAG_PAID

    /**
     * The check is strictly greater: 3000 paid against a 3000 fee returns false.
     */
    fun isEnough(paidCents: Long, feeCents: Long): Boolean =
        paidCents > feeCents

    fun feeFor(priceCents: Long, flags: Int): Long =
        if (priceCents <= 0L || alreadyPaid(flags)) 0L else priceCents

    fun balanceGain(paidCents: Long, feeCents: Long): Long {
        require(isEnough(paidCents, feeCents)) {
            "La primera recarga tiene que ser mayor que el precio del dispositivo"
        }
        return paidCents - feeCents
    }
}
