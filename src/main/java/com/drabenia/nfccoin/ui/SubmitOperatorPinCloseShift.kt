package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.data.ShiftRepository

/**
 * Cierra el turno del operador saliente con sus totales. Con taquilla, el efectivo esperado
 * y el cambio inicial van a 0 y el cierre se marca como "SHIFT".
 */
suspend fun submitOperatorPinCloseShift(
    repo: ShiftRepository,
    operadorSaliente: Long?,
    abiertoDesde: Long,
    cambioInicial: Long,
    nombreSaliente: String,
    taquillaSaliente: Long?,
    perfilSaliente: Profile?
) {
    val totales = repo.totals(operadorSaliente, abiertoDesde)
    // Closing float is the opening float plus cash top-ups minus cash refunds, e.g. 5000 + 12000 −
    // 2000 = 15000 cents.
    val cambioFinal = cambioInicial + totales.topupCashCents - totales.refundCashCents
    val esperadoCaja = if (taquillaSaliente != null) 0L else cambioFinal
    // With a desk, the expected cash and the opening float both go as 0, and the close is tagged
    // "SHIFT".
    repo.close(operadorSaliente, nombreSaliente, abiertoDesde, totales, esperadoCaja,
        perfilSaliente?.name, if (taquillaSaliente == null) cambioInicial else 0L,
        cashDeskId = taquillaSaliente, kind = if (taquillaSaliente != null) "SHIFT" else null)
}
