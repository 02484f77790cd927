package com.drabenia.nfccoin.ui

/**
 * Pestañas del panel de importe.
 */
enum class AmountTab {
    BLOCKS,   // “Bloques”
    KEYPAD;   // “Euros” — desactivado (KEYPAD_ENABLED)

    /**
     * The visible getter always returns only BLOCKS, whatever KEYPAD_ENABLED says.
     */
    companion object {
        /** Habilita la pestaña del teclado. */
        const val KEYPAD_ENABLED = false

        /** Pestañas visibles. */
        val visible: List<AmountTab>
            get() = listOf(BLOCKS)
    }
}
