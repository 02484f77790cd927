package com.drabenia.nfccoin.data.sync

/**
 * Autoridad de contadores: autoriza una transacción de tarjeta antes de
 * escribir el nuevo saldo.
 */
interface CounterAuthorityClient {
    /** Pide autorización para la transacción y devuelve un [AuthorizationResult]. */
    suspend fun authorize(
        transactionId: String,
        uid: String,
        counter: Long,
        balanceCents: Long,
        type: String,
        amountCents: Long,
        paymentMethod: String? = null,
        voucherId: String? = null,
    ): AuthorizationResult?
}
