package com.drabenia.nfccoin.ui

/**
 * Estado del flujo de reemisión de tarjeta.
 */
data class ReissueState(
    val oldUid: String = "",
    /** null = no se sondeó, true = la tarjeta anterior responde, false = no responde. */
    val oldCoinReadable: Boolean? = null,
    val reason: String = "",
    val busy: Boolean = false,
    /** Saldo autorizado; null = sin autorización. */
    val authorizedBalanceCents: Long? = null,
    val authorizedFlags: Int = 0,
    val error: String? = null,
)
