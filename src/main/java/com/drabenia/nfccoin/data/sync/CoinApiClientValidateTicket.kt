/*
 * Posts a ticket QR with the scan id and optional operator to the validation endpoint and builds a
 * TicketValidationResult from the JSON body. A missing result or a network failure gives "ERROR".
 */
package com.drabenia.nfccoin.data.sync

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Valida il QR di un biglietto d'ingresso. In caso di errore di rete o di risposta
 * illeggibile il risultato è "ERROR".
 */
internal suspend fun validateTicketWork(
    qr: String,
    clientScanId: String,
    operatorId: Long?,
    client: CoinApiClient,
): TicketValidationResult = withContext(Dispatchers.IO) { with(client) {
    try {
        val body = JSONObject()
            .put("qr", qr)
            .put("client_scan_id", clientScanId)
            .put("operator_id", operatorId ?: JSONObject.NULL)
        // The HTTP status is ignored, so the outcome comes only from the body, even on non-2xx
        // responses.
        execute(post("v1/tickets/validate", body)) { _, responseBody ->
            val json = runCatching { JSONObject(responseBody) }.getOrNull()
            TicketValidationResult(
                result = json?.optString("result")?.ifBlank { null } ?: "ERROR",
                ticketTypeName = json?.optString("ticket_type_name")?.takeIf {
                    // optString returns the text "null" for a JSON null, so this check is what
                    // turns it into a Kotlin null.
                    !json.isNull("ticket_type_name")
                },
                holderName = json?.optString("holder_name")?.takeIf {
                    !json.isNull("holder_name")
                },
                ticketTypeRef = json?.optString("ticket_type_ref")?.takeIf {
                    json.has("ticket_type_ref") && !json.isNull("ticket_type_ref")
                },
                ticketCode = json?.optString("ticket_code")?.takeIf {
                    json.has("ticket_code") && !json.isNull("ticket_code")
                },
                entitlementGranted = json?.optBoolean("entitlement_granted", false) ?: false,
                guardianName = json?.optString("guardian_name")?.takeIf {
                    // Besides absent or null, a blank guardian name is also dropped.
                    json.has("guardian_name") && !json.isNull("guardian_name") && it.isNotBlank()
                },
            )
        }
    } catch (_: IOException) {
        // On network failure, ticket type and holder are null.
        TicketValidationResult("ERROR", null, null)
    }
} }
