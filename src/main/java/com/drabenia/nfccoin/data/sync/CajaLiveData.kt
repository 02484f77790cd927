package com.drabenia.nfccoin.data.sync

/**
 * Datos de caja viva del operador: lo registrado + el saldo flotante entregado a operadores.
 */
data class CajaLiveData(
    val operatorId: Long,
    val operatorName: String,
    val abierta: Boolean,
    val topupCents: Long,
    val topups: Int,
    val topupCashCents: Long,
    val topupCardCents: Long,
    val chargeCents: Long,
    val charges: Int,
    val refundCents: Long,
    val refunds: Int,
    val refundCashCents: Long,
    val refundCardCents: Long,
    val floatOutstandingCents: Long,
    val openingCashCents: Long?,
    // Último cierre del turno.
    val lastClosure: CajaLastClosure?,
    // Desglose de consumo de la caja por producto.
    val products: List<LiveProduct> = emptyList(),
) {
    /**
     * Net of topups minus refunds only; charges and float are excluded. Example: 5000 topped up,
     * 1200 refunded gives 3800, negative if refunds exceed topups.
     */
    val balanceCents: Long
        get() = topupCents - refundCents
}
