package com.drabenia.nfccoin.core

/**
 * Desglose de la devolución de un monedero: cuánto sale de caja en efectivo,
 * cuánto se anula en el datáfono y cuánto se devuelve online. Suma SIEMPRE el
 * saldo a devolver.
 *
 *  - Todo en EFECTIVO si sólo hubo recargas en efectivo.
 *  - Todo en TARJETA si sólo hubo recargas por datáfono.
 *  - Mixto si entró de varias formas: se reparte PROPORCIONALMENTE según qué
 *    forma se usó en las recargas (la parte en efectivo se redondea a
 *    múltiplos de 0,50 € y el residuo va a tarjeta).
 */
data class RefundSplit(val cashCents: Long, val cardCents: Long, val onlineCents: Long = 0) {
    /** Total a devolver. */
    val totalCents: Long get() = cashCents + cardCents + onlineCents

    /** Devolución mixta (más de una forma a la vez) — el caso que se avisa. */
    val isMixed: Boolean get() = listOf(cashCents, cardCents, onlineCents).count { it > 0 } > 1

    companion object {
        /** Monedero con recargas sólo en efectivo. */
        fun cash(cents: Long) = RefundSplit(cents, 0)
        /** Monedero con recargas sólo por datáfono. */
        fun card(cents: Long) = RefundSplit(0, cents)
        /** Monedero con recargas sólo online. */
        fun online(cents: Long) = RefundSplit(0, 0, cents)

        /**
         * Reparto POR TIPO DE ORIGEN de las recargas. La parte online
         * ([topupOnlineCents]) se devuelve primero por esa vía y no toca caja ni
         * datáfono. El resto se reparte como las recargas físicas, con la parte en
         * efectivo redondeada a múltiplos de 50 céntimos y el residuo en tarjeta.
         * Con recargas sin origen conocido, o sin recargas, no hay reparto
         * fiable → null y toca confirmarlo a mano.
         */
        fun proportional(
            balanceCents: Long,
            topupCashCents: Long,
            topupCardCents: Long,
            topupUnknownCents: Long = 0,
            topupOnlineCents: Long = 0,
        ): RefundSplit? {
            if (balanceCents <= 0) return null
            if (topupUnknownCents > 0) return null
            if (topupCashCents + topupCardCents <= 0 && topupOnlineCents <= 0) return null
            // Parte online primero: no cae sobre caja ni datáfono.
            val online = minOf(balanceCents, topupOnlineCents.coerceAtLeast(0))
            val physical = balanceCents - online
            if (physical <= 0) return online(online)
            // Recargas físicas en cero y aún queda saldo: no hay reparto fiable.
            if (topupCashCents + topupCardCents <= 0) return null
            if (topupCardCents <= 0) return RefundSplit(physical, 0, online)
            if (topupCashCents <= 0) return RefundSplit(0, physical, online)
            // Mezcla física: reparto proporcional (efectivo redondeado a 0,50 €).
            val cashPart = (physical * topupCashCents / (topupCashCents + topupCardCents))
                .let { it / 50 * 50 }
            return RefundSplit(cashPart, physical - cashPart, online)
        }
    }
}
