package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.AmountInput

/**
 * Resumen de turno: totales de recargas, cobros y devoluciones, y el arqueo del efectivo al cierre.
 *
 * Con caja seleccionada ([cashDeskId] != null) el efectivo esperado lo da el servidor ([deskServerExpectedCents]);
 * sin caja se calcula a partir de la APERTURA ([openingCashCents]).
 */
data class ShiftSummary(
    val topupCents: Long = 0, val topups: Int = 0,
    val chargeCents: Long = 0, val charges: Int = 0,
    val refundCents: Long = 0, val refunds: Int = 0,
    val topupCashCents: Long = 0,    // parte de las recargas cobrada en efectivo
    val topupCardCents: Long = 0,    // parte de las recargas pagada con tarjeta
    val refundCashCents: Long = 0,   // parte de las devoluciones entregada en efectivo
    val refundCardCents: Long = 0,   // parte de las devoluciones pagada con tarjeta
    val openingCashCents: Long = 0,
    val declaredText: String = "",      // lo que el operador declara al cierre
    /** Rol del turno; sin caja, con "RECARGA" se cuenta el efectivo. Null si no hay rol. */
    val role: String? = null,
    /** Tipo de turno; con caja, "COUNT" y "CLOSE" cuentan el efectivo. Null si no hay tipo. */
    val kind: String? = null,
    /** Caja seleccionada: su id y nombre. Null sin caja. */
    val cashDeskId: Long? = null,
    val cashDeskName: String? = null,
    /** Efectivo que debe haber en la caja según el servidor. Null si no se conoce. */
    val deskServerExpectedCents: Long? = null,
    /** Teléfonos de los otros declarados en la caja (aparte de uno mismo). */
    val deskOtherPhones: List<String> = emptyList(),
    /** Consultando el efectivo esperado de la caja. */
    val deskLoading: Boolean = false,
    val busy: Boolean = false, val error: String? = null,
) {
    // Con caja se cuenta el efectivo en los tipos "COUNT" y "CLOSE"; sin caja, solo en el rol "RECARGA".
    val countsCash: Boolean get() =
        if (cashDeskId != null) kind == "COUNT" || kind == "CLOSE"
        else role == "RECARGA"

    /** ¿El efectivo esperado de la caja es desconocido? Solo con caja, si se cuenta el efectivo y el servidor no lo dio. */
    val expectedUnknown: Boolean get() = cashDeskId != null && countsCash && deskServerExpectedCents == null

    /** Efectivo esperado: con caja, el del servidor (0 si no vino); sin caja, la apertura. Más las recargas en efectivo
     *  menos las devoluciones en efectivo. */
    val expectedCashCents: Long get() = (if (cashDeskId != null) deskServerExpectedCents
        ?: 0L else openingCashCents) + (topupCashCents - refundCashCents)
    /** Lo declarado, leído del campo de texto. */
    val declaredCents: Long get() = AmountInput.toCents(declaredText)
    /**
     * Positive means more cash was declared than expected, negative means less. Example with a
     * desk: the server gives 10000, cash top-ups are 2500 and cash refunds are 500, so 12000 is
     * expected. A declaredCents of 11500 then gives -500. Card top-ups and card refunds never
     * enter the figure. When the server sent no total, 0 stands in for it. In that case the result
     * is measured only against the cash top-ups minus cash refunds, and expectedUnknown reports
     * that case.
     */
    val differenceCents: Long get() = declaredCents - expectedCashCents
}
