/*
 * Fetches the cash desk list through CoinApiClient, and returns null if the call throws.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.CashDeskListPayload
import com.drabenia.nfccoin.data.sync.CoinApiClient

class CashDeskFetcher(
    private val client: CoinApiClient,
) {
    suspend fun fetch(): CashDeskListPayload? = runCatching {
        client.fetchCashDesks()
    }.getOrNull()
}
