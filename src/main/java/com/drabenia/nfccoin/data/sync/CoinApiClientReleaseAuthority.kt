package com.drabenia.nfccoin.data.sync

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Chiude la sessione d'autorità. Best-effort, gli errori di rete sono ignorati. */
suspend fun CoinApiClient.releaseAuthority(transactionId: String, uid: String) {
    withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("transaction_id", transactionId)
                .put("uid", uid.uppercase())
            // Uses fastClient, and the response code and body are ignored.
            executeWith(fastClient, post("v1/authorize/release", body)) { _, _ -> }
        } catch (_: IOException) {
        }
    }
}
