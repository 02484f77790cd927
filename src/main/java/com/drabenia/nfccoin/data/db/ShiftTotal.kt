package com.drabenia.nfccoin.data.db

/** Totali aggregati per tipo operazione nella sessione turno. */
data class ShiftTotal(
    val type: TransactionType,
    val operations: Int,
    val totalCents: Long,
    /** Incassato in contanti. */
    val cashCents: Long,
    val cardCents: Long,
    val courtesyCents: Long,
    val onlineCents: Long
)
