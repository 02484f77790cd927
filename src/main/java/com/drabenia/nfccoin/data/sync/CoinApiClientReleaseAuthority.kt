/*
 * Sends a release request for the authority session on the IO dispatcher and ignores both the
 * response and network errors.
 */
package com.drabenia.nfccoin.data.sync

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Chiude la sessione d'autorità. Best-effort, gli errori di rete sono ignorati. */
internal suspend fun releaseAuthorityWork(transactionId: String, uid: String, client: CoinApiClient) {
    withContext(Dispatchers.IO) { with(client) {
        try {
            val body = JSONObject()
                .put("transaction_id", transactionId)
                .put("uid", uid.uppercase())
            // This call uses fastClient instead of the default client. The uid has already been
            // uppercased.
            executeWith(fastClient, post("v1/authorize/release", body)) { _, _ -> }
        } catch (_: IOException) {
        }
    } }
}
