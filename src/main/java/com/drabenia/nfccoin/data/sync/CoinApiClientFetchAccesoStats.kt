/*
 * Sends a GET for the event's ticket statistics on the IO dispatcher and maps a 2xx JSON body into
 * AccesoStats. A non-2xx status or an IOException gives null.
 */
package com.drabenia.nfccoin.data.sync

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Statistiche dei biglietti dell'evento, filtrate per operatore se indicato.
 * Null in caso di errore di rete o risposta non 2xx.
 */
internal suspend fun fetchAccesoStatsWork(operatorId: Long?, client: CoinApiClient): AccesoStats? =
    withContext(Dispatchers.IO) { with(client) {
    try {
        // The operator filter is added as a query parameter only when an id is given.
        val path = if (operatorId != null) "v1/tickets/stats?operator_id=$operatorId"
        else "v1/tickets/stats"
        execute(get(path)) { code, body ->
            if (code !in 200..299) return@execute null
            val json = JSONObject(body)
            AccesoStats(
                soldCount = json.optInt("sold"),
                scannedCount = json.optInt("scanned"),
                remainingCount = json.optInt("remaining"),
                scannedByOperator = if (json.has("scanned_by_operator")) {
                    json.optInt("scanned_by_operator")
                } else null,
            )
        }
    } catch (_: IOException) {
        null
    }
} }
