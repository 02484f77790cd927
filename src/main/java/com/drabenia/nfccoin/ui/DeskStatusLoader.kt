package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.CashDeskStatus
import com.drabenia.nfccoin.data.sync.CoinApiClient

/**
 * Fetches the live desk status (expected cash and shifts open elsewhere) and
 * applies it to the current shift, if that shift still belongs to [cashDeskId].
 * A failed fetch clears both values.
 */
internal class DeskStatusLoader(
    private val client: CoinApiClient?,
    private val model: MainViewModel,
    private val cashDeskId: Long,
) {
    suspend operator fun invoke() {
        // A null client and a failed fetch both leave status null, which clears expected cash and
        // empties deskOtherPhones.
        val status: CashDeskStatus? = runCatching { client?.fetchCashDeskStatus(cashDeskId) }.getOrNull()
        // State is read again after the suspending fetch, so a shift that closed or changed desks
        // meanwhile is left untouched.
        val shift = model._state.value.shift ?: return
        if (shift.cashDeskId != cashDeskId) return
        model._state.value = model._state.value.copy(
            shift = shift.copy(
                deskServerExpectedCents = status?.expectedCashCents,
                deskOtherPhones = status?.openElsewhere.orEmpty(),
            ),
        )
    }
}
