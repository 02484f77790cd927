package com.drabenia.nfccoin.core

/**
 * Parametros de operacion de la moneda. 16777215 centimos (2^24 - 1) es el techo
 * representable.
 */
data class CoinConfig(
    /**
     * Tope de saldo de la pulsera. Nunca por encima de lo representable; por defecto,
     * el techo.
     */
    val maxBalanceCents: Long = CoinState.ABSOLUTE_MAX_BALANCE_CENTS,

    /** Tope de una sola operacion (carga o pago): un error de muchos ceros no entra. */
    val maxOperationCents: Long = 16_777_215L,

    /** Anotar tambien las operaciones de solo lectura. Apagado por defecto. */
    val logReadOperations: Boolean = false,
) {
    init {
        require(maxBalanceCents in 1..CoinState.ABSOLUTE_MAX_BALANCE_CENTS) {
            "maxBalanceCents out of representable range"
        }
        // Checked against the balance limit. Lowering maxBalanceCents alone below the default
        // operation limit fails here: a balance of 5000 needs maxOperationCents of at most 5000
        // too.
        require(maxOperationCents in 1..maxBalanceCents) {
            "maxOperationCents must be <= maxBalanceCents"
        }
    }
}
