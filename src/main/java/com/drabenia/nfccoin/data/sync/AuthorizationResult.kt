package com.drabenia.nfccoin.data.sync

/**
 * Resultado de autorizar una coin. Si no se autoriza, `authorized == false`
 * y `reason` explica el motivo.
 */
data class AuthorizationResult(
    /** Decisión del backend, p.ej. [AUTHORIZED] o [COIN_REFUNDED]. */
    val decision: String,
    val authorized: Boolean,
    /** Mensaje legible cuando no se autoriza. */
    val reason: String?,
    /** Último contador conocido para la coin. */
    val knownCounter: Long?,
    /** Saldo conocido, sólo orientativo. */
    val knownBalanceCents: Long?,
) {
    /**
     * Values that `decision` can hold. Being plain strings, they match only by exact text, so
     * renaming one changes which decisions compare equal to it.
     */
    companion object {
        const val AUTHORIZED = "AUTHORIZED"
        const val ROLLBACK_DETECTED = "ROLLBACK_DETECTED"
        const val BALANCE_CONFLICT = "BALANCE_CONFLICT"
        const val COUNTER_CONFLICT = "COUNTER_CONFLICT"
        const val COIN_BLOCKED = "COIN_BLOCKED"
        const val COIN_REFUNDED = "COIN_REFUNDED"
        const val REFUNDS_CLOSED = "REFUNDS_CLOSED"
        const val ROLE_NOT_ALLOWED = "ROLE_NOT_ALLOWED"
    }
}
