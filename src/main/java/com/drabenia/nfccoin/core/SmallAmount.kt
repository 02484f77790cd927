package com.drabenia.nfccoin.core

/**
 * Reglas para importes tecleados que conviene confirmar antes de seguir.
 * Estas funciones sólo deciden cuándo pedir confirmación y qué valor ofrecer.
 */
object SmallAmount {

    /** Por debajo de este importe (en céntimos) se pide confirmación. */
    const val THRESHOLD_CENTS = 90L

    /** Un cargo de este importe o más (en céntimos) pide confirmación. */
    const val LARGE_CHARGE_CENTS = 5_000L

    /** El importe dividido entre 100. */
    fun amountWithComma(amountCents: Long): Long = amountCents / 100

    /** El importe multiplicado por 100. */
    fun likelyIntendedCents(amountCents: Long): Long = amountCents * 100

    /**
     * Pide confirmación cuando se ha tecleado un importe positivo menor que
     * [THRESHOLD_CENTS].
     */
    fun needsConfirmation(amountCents: Long, keypadCents: Long): Boolean =
        keypadCents > 0 && amountCents > 0 && amountCents < THRESHOLD_CENTS

    /**
     * Pide confirmación antes de COBRAR un importe tecleado de
     * [LARGE_CHARGE_CENTS] o más, por si falta la coma decimal.
     */
    fun looksLikeMissingComma(amountCents: Long, keypadCents: Long, isCharge: Boolean): Boolean =
        isCharge && keypadCents > 0 && amountCents >= LARGE_CHARGE_CENTS
}
