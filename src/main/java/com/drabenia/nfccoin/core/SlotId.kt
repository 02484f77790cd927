package com.drabenia.nfccoin.core

/**
 * Identificador de slot dentro de una moneda. [other] devuelve el slot contrario.
 */
enum class SlotId {
    A, B;
    fun other(): SlotId = if (this == A) B else A
}
