package com.drabenia.nfccoin.data.sync

import org.json.JSONObject

/** IDs de transacción que la API marcó como error/rejected en la lista `results` de una respuesta. */
fun failedTransactionIds(json: JSONObject): Set<String> {
    val results = json.optJSONArray("results") ?: return emptySet()
    val failed = LinkedHashSet<String>()
    for (i in 0 until results.length()) {
        val result = results.optJSONObject(i) ?: continue
        val status = result.optString("status")
        // An explicit JSON null would otherwise come back as the text "null"; entries with a null
        // or missing id are never reported.
        val txId = if (result.isNull("transaction_id")) "" else result.optString("transaction_id")
        if ((status == "error" || status == "rejected") && txId.isNotEmpty()) failed.add(txId)
    }
    return failed
}
