package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.CashDeskListPayload
import com.drabenia.nfccoin.data.sync.CoinApiClient

/**
 * Pregunta al servidor el listado de taquillas. Fallo silencioso: null si la
 * consulta falla.
 */
internal suspend fun MainViewModel.fetchCashDesksAction(client: CoinApiClient): CashDeskListPayload? =
    runCatching { client.fetchCashDesks() }.getOrNull()
