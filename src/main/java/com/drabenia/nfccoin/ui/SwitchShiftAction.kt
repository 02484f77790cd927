package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.data.ShiftRepository

/**
 * Cambio de turno: cierra el turno del operador actual con sus totales (a cero si no se
 * pueden calcular), pide sincronizar y abre el turno de [target].
 */
suspend fun switchShiftAction(
    op: OperatorSession,
    viewModel: MainViewModel,
    target: Profile,
    repo: ShiftRepository,
    actual: Profile?,
    deskId: Long?
) {
    val desde = op.openedAtMs
    // If reading the totals fails, a default Totals is used so the close is still attempted.
    val totales = runCatching { repo.totals(op.id, desde) }.getOrDefault(ShiftRepository.Totals())
    // A failed close is ignored, so the sync request and the new shift still follow.
    runCatching {
        repo.close(
            operatorId = op.id, operatorName = op.name, openedAtMs = desde, t = totales,
            declaredCashCents = 0L, role = actual?.name,
            openingCashCents = 0L, cashDeskId = deskId,
            kind = if (deskId != null) "SHIFT" else null
        )
    }
    viewModel.requestSync()
    viewModel.startShift(target)
}
