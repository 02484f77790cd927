package com.drabenia.nfccoin.domain

import com.drabenia.nfccoin.core.CoinState
import com.drabenia.nfccoin.core.SlotId

/**
 * Objeto puro de dominio (sin Android): elige una ranura a partir del
 * estado cifrado leído de cada una:
 *   - solo A válida -> A
 *   - solo B válida -> B
 *   - las dos válidas -> la de counter mayor (A si empatan)
 *   - las dos inválidas/vacías -> null
 */
object SlotSelector {

    /** Ranura válida más reciente, o null si ninguna es válida. */
    fun select(slotA: SlotStatus, slotB: SlotStatus): SlotId? {
        val a = slotA.state
        val b = slotB.state
        return when {
            // Equal counters fall back to A, so a tie never yields null; callers needing to detect
            // it use isCounterTie.
            a != null && b != null -> if (a.counterLong > b.counterLong) SlotId.A else if (b.counterLong > a.counterLong) SlotId.B else SlotId.A
            a != null -> SlotId.A
            b != null -> SlotId.B
            else -> null
        }
    }

    /** Ambas ranuras válidas con el mismo counter. */
    fun isCounterTie(slotA: SlotStatus, slotB: SlotStatus): Boolean {
        // An invalid or empty slot on either side means no tie.
        val a = slotA.state ?: return false
        val b = slotB.state ?: return false
        return a.counterLong == b.counterLong
    }
}
