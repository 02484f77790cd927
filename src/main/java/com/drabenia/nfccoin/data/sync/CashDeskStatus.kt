package com.drabenia.nfccoin.data.sync

/**
 * Estado online de una caja (sync): dotación de sesión y aperturas en otros puestos.
 */
data class CashDeskStatus(
    val cashDeskId: Long,
    /** ¿Esta caja ya está cerrada? */
    val closed: Boolean,
    val openingCashCents: Long,
    val cashInCents: Long,
    val cashOutCents: Long,
    val expectedCashCents: Long,
    val shifts: Int,
    /** Otros puestos con la caja abierta. */
    val openElsewhere: List<String>,
)
