package com.drabenia.nfccoin.data.sync

/**
 * Último cierre de caja del operador.
 */
data class CajaLastClosure(
    val closedAtMs: Long,
    val role: String?,
    val topupCents: Long,
    val topupCashCents: Long,
    val topupCardCents: Long,
    val chargeCents: Long,
    val refundCents: Long,
    val refundCashCents: Long,
    val refundCardCents: Long,
    /** Fondo de caja inicial. */
    val openingCashCents: Long,
    val declaredCashCents: Long,
    val differenceCents: Long,
    val products: List<LiveProduct> = emptyList(),
) {
    /** Total neto esperado = fondo + cargas − devoluciones (todos los medios). */
    val expectedTotalCents: Long get() = openingCashCents + (topupCents - refundCents)

    /** Esperado SOLO en efectivo = fondo + cargas efvo − devoluciones efvo. */
    val expectedCashCents: Long get() = openingCashCents + (topupCashCents - refundCashCents)
    /**
     * The opening fund is cash, so it is left out here. For example, card top-ups of 5000 minus
     * card refunds of 1200 give 3800. The result goes negative when refunds exceed top-ups.
     */
    val expectedCardCents: Long get() = topupCardCents - refundCardCents
}
