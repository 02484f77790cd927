package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.SmallAmount

/**
 * Confirmación para un importe que parece no intencionado. Dos casos:
 *
 * - **Demasiado pequeño** ([Kind.TOO_SMALL]): se propone [SmallAmount.likelyIntendedCents].
 * - **Demasiado grande** ([Kind.TOO_LARGE]): se propone [SmallAmount.amountWithComma].
 */
data class SmallAmountPrompt(val amountCents: Long, val verb: String, val kind: Kind = Kind.TOO_SMALL) {
    /** Importe que se propone según el caso. */
    val likelyCents: Long get() = when (kind) {
        // This when covers every Kind with no else branch, so adding a new Kind will not compile
        // until it gets its own proposal here.
        Kind.TOO_SMALL -> SmallAmount.likelyIntendedCents(amountCents)
        Kind.TOO_LARGE -> SmallAmount.amountWithComma(amountCents)
    }
    enum class Kind { TOO_SMALL, TOO_LARGE }
}
