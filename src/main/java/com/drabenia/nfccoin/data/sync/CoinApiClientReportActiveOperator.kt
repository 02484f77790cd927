package com.drabenia.nfccoin.data.sync

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Segnala al backend l'operatore e la cassa attivi.
 * `true` se la risposta è 2xx, `false` altrimenti o in caso di errore di rete.
 */
internal suspend fun reportActiveOperatorWork(
    operatorId: Long?,
    cashDeskId: Long?,
    client: CoinApiClient,
): Boolean = withContext(Dispatchers.IO) { with(client) {
    try {
        // Null ids are sent as explicit JSON null, not left out of the body.
        val body = JSONObject()
            .put("operator_id", operatorId ?: JSONObject.NULL)
            .put("cash_desk_id", cashDeskId ?: JSONObject.NULL)
        execute(post("v1/operators/active", body)) { code, _ -> code in 200..299 }
    } catch (_: IOException) {
        false
    }
} }
