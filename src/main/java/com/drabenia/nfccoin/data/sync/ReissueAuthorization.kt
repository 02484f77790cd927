package com.drabenia.nfccoin.data.sync

/** Autorización de reemisión de una tarjeta. */
data class ReissueAuthorization(
    /** Token de la autorización emitido por el backend. */
    val token: String,
    /** UID anterior de la tarjeta. */
    val oldUid: String,
    /** Saldo que se asigna a la tarjeta nueva. */
    val balanceCents: Long,
    /** Bits que también migran a la tarjeta nueva. */
    val flags: Int = 0,
)
