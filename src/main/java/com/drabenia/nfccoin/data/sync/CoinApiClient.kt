/*
 * Wraps the coin backend's REST API for a terminal. Each public method builds a request with get
 * or post, which add the protocol header and, when tokenProvider yields one, a bearer token. It
 * then runs the request through execute or executeWith with a handler that turns the status code
 * and body text into a result. Blocking methods run on the caller's thread, while the suspend ones
 * switch to Dispatchers.IO, and several of those just wrap a Blocking variant. authorize, voucher
 * claims and health use fastClient with short timeouts, and the rest use client. Network
 * IOExceptions become null, false or a retryable outcome, except in enroll, which lets them
 * through.
 */
package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.core.TerminalRole
import com.drabenia.nfccoin.data.db.PendingDirectSaleEntity
import com.drabenia.nfccoin.data.db.ShiftClosureEntity
import com.drabenia.nfccoin.data.db.TransactionEntity
import com.drabenia.nfccoin.sync.Canonical
import com.drabenia.nfccoin.sync.ProtocolVersions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * HTTP client for the coin backend.
 *
 * Network failures are reported as null/false (or a retryable outcome) so callers can fall back to
 * their own offline logic.
 */
class CoinApiClient(
    private val baseUrl: String,
    private val tokenProvider: () -> String?,
    private val client: OkHttpClient = defaultClient()
) : EventUploader, CounterAuthorityClient {

    // Short timeouts for the calls on the payment path (authorize, voucher claim, health).
    internal val fastClient = client.newBuilder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    /** Unauthenticated health probe on the fast client. */
    fun health(): Boolean = try {
        // Builds the request directly instead of through get(), so the probe carries neither the
        // X-Coin-Protocol header nor an Authorization header.
        val req = Request.Builder().url(url("v1/health")).get().build()
        // Any 2xx code means healthy. Other codes return false, and an IOException such as
        // fastClient's 2 s connect or 3 s read timeout returns false through the catch.
        executeWith(fastClient, req) { code, _ -> code in 200..299 }
    } catch (_: IOException) { false }

    /** Cash desks of the active event, as a signed list. */
    override fun fetchCashDesks(): CashDeskListPayload? = try {
        // get() attaches the protocol header and, if tokenProvider returns a token, the bearer
        // header.
        val req = get("v1/cash-desks")
        execute(req) { code, body ->
            if (code !in 200..299) null
            else {
                // Only IOException is caught around this method, so a 2xx body that is not JSON
                // makes JSONObject throw, and that exception reaches the caller instead of null.
                val json = JSONObject(body)
                // A missing cash_desks array is read as empty, so a 2xx reply without it still
                // yields a payload, with no desks.
                val arr = json.optJSONArray("cash_desks") ?: JSONArray()
                // Desks keep the order of the server's array, one CashDeskLine per element.
                // getJSONObject throws if an element is not an object.
                val cashDesks = (0 until arr.length()).map { i ->
                    val item = arr.getJSONObject(i)
                    // Missing fields fall back to org.json defaults: 0 for id, "" for name and
                    // qr_token, and false for closed.
                    Canonical.CashDeskLine(
                        id = item.optLong("id"),
                        name = item.optString("name"),
                        qrToken = item.optString("qr_token"),
                        closed = item.optBoolean("closed", false)
                    )
                }
                // The arguments are positional: event id, version, generation and expiry times in
                // ms, the desk list and the signature. The signature is only carried through, and
                // nothing here checks it.
                CashDeskListPayload(json.optInt("event_id"), json.optLong("version"),
                    json.optLong("generated_at_ms"), json.optLong("expires_at_ms"),
                    cashDesks, json.optString("signature"))
            }
        }
    } catch (_: IOException) { null }

    /** Provisioning of this terminal as the server currently sees it, for the given active operator. */
    override fun fetchProvisioning(activeOperatorId: Long?): ProvisioningPayload? = try {
        // A null operator id still sends the parameter with an empty value. For example, 12 gives
        // "v1/provisioning?operator_id=12", and null gives "v1/provisioning?operator_id=".
        val req = get("v1/provisioning?operator_id=" + (activeOperatorId?.toString() ?: ""))
        execute(req) { code, body ->
            if (code !in 200..299) null
            else {
                val json = JSONObject(body)
                // The required fields are read with get* calls, which throw JSONException when the
                // provisioning object or any of those keys is missing. That exception is not an
                // IOException, so it propagates. Optional fields use opt* with defaults.
                val p = json.getJSONObject("provisioning")
                // The provisioning reply holds no API token, so apiToken is left as "". Only enroll
                // fills it from "api_token".
                ProvisioningPayload(
                    companyId = p.getLong("company_id"), companyName = p.optString("company_name"),
                    eventId = p.getInt("event_id"), eventName = p.optString("event_name"),
                    keyVersion = p.getInt("key_version"), role = p.getString("role"),
                    terminalUuid = p.getString("terminal_uuid"), masterKeyBase64 = p.getString("master_key"),
                    issuedAtMs = p.getLong("issued_at_ms"),
                    allowDegradedPayments = p.optBoolean("allow_degraded_payments", false),
                    allowDegradedTopups = p.optBoolean("allow_degraded_topups", false),
                    coinPriceCents = p.optLong("coin_price_cents"),
                    eventServerUrl = p.optString("event_server_url"),
                    cloudUrl = p.optString("cloud_url"),
                    voucherPublicKeyBase64 = p.optString("voucher_public_key"),
                    signature = json.getString("provisioning_signature"),
                    apiToken = "",
                    serverPublicKeyBase64 = json.getString("server_public_key"),
                    terminalsOnline = if (json.has("terminals_online")) json.getInt("terminals_online") else null,
                    terminalsOnlineByRole = json.optJSONObject("terminals_online_by_role")?.let { byRole ->
                        byRole.keys().asSequence().associateWith { byRole.optInt(it) }
                    } ?: emptyMap(),
                    ticketingPublished = json.optBoolean("ticketing_published", false)
                )
            }
        }
    } catch (_: IOException) { null }

    /** Operators of the event with their role and PIN hash, as a signed list. */
    override fun fetchOperators(): OperatorListPayload? = try {
        // Same shape as fetchCashDesks: signed list, 2xx only, and a missing array is treated as
        // empty.
        val req = get("v1/operators")
        execute(req) { code, body ->
            if (code !in 200..299) null
            else {
                val json = JSONObject(body)
                // A 2xx reply without an operators array gives a payload with an empty operator
                // list, not null.
                val arr = json.optJSONArray("operators") ?: JSONArray()
                val operators = (0 until arr.length()).map { i ->
                    val item = arr.getJSONObject(i)
                    // The role text must equal a TerminalRole entry name exactly, including case.
                    // A blank role or a name with no matching entry gives a null role instead of
                    // failing the whole list.
                    Operator(
                        id = item.optLong("id"),
                        name = item.optString("name"),
                        role = item.optString("role").takeIf { it.isNotBlank() }
                            ?.let { name -> TerminalRole.entries.firstOrNull { it.name == name } },
                        pinHash = item.optString("pin_hash")
                    )
                }
                // The event id and times default to 0 and the signature to "" when absent. The
                // signature is passed on unchecked.
                OperatorListPayload(
                    eventId = json.optInt("event_id"),
                    version = json.optLong("version"),
                    generatedAtMs = json.optLong("generated_at_ms"),
                    expiresAtMs = json.optLong("expires_at_ms"),
                    operators = operators,
                    signature = json.optString("signature")
                )
            }
        }
    } catch (_: IOException) { null }

    /** Uploads a direct sale; true on a 2xx answer. */
    override fun uploadDirectSale(sale: PendingDirectSaleEntity): Boolean = try {
        // The nullable operator fields are written as JSON null, so both keys are always present
        // in the body. sale_lines is sent exactly as stored on the entity.
        val body = JSONObject()
            .put("client_sale_id", sale.clientSaleId).put("sale_lines", sale.saleLines)
            .put("amount_cents", sale.amountCents).put("cash_cents", sale.cashCents)
            .put("card_cents", sale.cardCents)
            .put("operator_id", sale.operatorId ?: JSONObject.NULL)
            .put("operator_name", sale.operatorName ?: JSONObject.NULL)
        // A non-2xx code gives false just like a network error, so callers see one failure signal
        // for both.
        execute(post("v1/direct-sales", body)) { code, _ -> code in 200..299 }
    } catch (_: IOException) { false }

    /** Uploads a cash-closure report; true on a 2xx answer. */
    override fun uploadShiftClosure(closure: ShiftClosureEntity): Boolean = try {
        // Every closure field is sent on each upload. Nullable ones are written as JSON null
        // instead of being left out, so the server always sees the full key set.
        val body = JSONObject()
            .put("closure_id", closure.closureId)
            .put("operator_id", closure.operatorId ?: JSONObject.NULL)
            .put("operator_name", closure.operatorName ?: JSONObject.NULL)
            .put("opened_at_ms", closure.openedAtMs).put("closed_at_ms", closure.closedAtMs)
            .put("topup_cents", closure.topupCents).put("topups", closure.topups)
            .put("charge_cents", closure.chargeCents).put("charges", closure.charges)
            .put("refund_cents", closure.refundCents).put("refunds", closure.refunds)
            .put("topup_cash_cents", closure.topupCashCents)
            .put("topup_card_cents", closure.topupCardCents)
            .put("refund_cash_cents", closure.refundCashCents)
            .put("refund_card_cents", closure.refundCardCents)
            .put("declared_cash_cents", closure.declaredCashCents)
            .put("role", closure.role ?: JSONObject.NULL)
            .put("opening_cash_cents", closure.openingCashCents)
            .put("topup_courtesy_cents", closure.topupCourtesyCents)
            .put("topup_online_cents", closure.topupOnlineCents)
            .put("refund_online_cents", closure.refundOnlineCents)
            .put("cash_desk_id", closure.cashDeskId ?: JSONObject.NULL)
            .put("kind", closure.kind ?: JSONObject.NULL)
            // An empty signature is sent as null.
            .put("signature", closure.signature.takeIf { it.isNotEmpty() } ?: JSONObject.NULL)
        // Returns true only on 2xx. Any other code or an IOException returns false.
        execute(post("v1/shifts", body)) { code, _ -> code in 200..299 }
    } catch (_: IOException) { false }

    /** Thrown when the server refuses an enrollment; the message is meant for the user. */
    class EnrollmentRejected(message: String) : Exception(message)

    /** Uploads a batch of transactions and maps the server's answer to an [UploadOutcome]. */
    override fun uploadEvents(rows: List<TransactionEntity>, companyId: Long, eventId: Int): UploadOutcome {
        /**
         * An empty batch returns an accepted outcome with zero counts and sends no request.
         */
        if (rows.isEmpty()) return UploadOutcome.Accepted(0, 0, 0)
        val arr = JSONArray()
        /**
         * Rows go into the events array in list order, each serialized by toJson.
         */
        rows.forEach { arr.put(toJson(it)) }
        val body = JSONObject().put("events", arr)
        return try {
            // The when below is checked top to bottom, so 2xx wins first and only then are the
            // specific error codes tested.
            execute(post("v1/events", body)) { code, responseBody ->
                when {
                    // accepted, duplicates and flagged default to 0 when absent.
                    // failedTransactionIds collects the ids the reply's results array marks as
                    // error or rejected.
                    code in 200..299 -> {
                        // A 2xx body that is not JSON throws from here, and only IOException is
                        // caught below.
                        val json = JSONObject(responseBody)
                        UploadOutcome.Accepted(
                            json.optInt("accepted"), json.optInt("duplicates"),
                            json.optInt("flagged"), failedTransactionIds(json)
                        )
                    }
                    // A 403 counts as revocation only when the body text contains
                    // terminal_revoked, and then Rejected gets true as its second argument. Any
                    // other 403 falls through to Retryable.
                    code == 403 && responseBody.contains("terminal_revoked") ->
                        UploadOutcome.Rejected("Terminal revocado por el servidor", true)
                    // 401 is a rejection without the second argument, unlike revocation.
                    code == 401 -> UploadOutcome.Rejected("Credenciales del terminal no validas")
                    // A 422 embeds the raw response body in the message.
                    code == 422 -> UploadOutcome.Rejected("El servidor rechazo el lote: $responseBody")
                    else -> UploadOutcome.Retryable("HTTP $code")
                }
            }
        } catch (e: IOException) {
            // A network failure is retryable and carries the exception message, or a fixed text
            // when the message is null. Any unlisted code such as 500 becomes Retryable("HTTP
            // 500").
            UploadOutcome.Retryable(e.message ?: "sin conexion")
        }
    }

    /**
     * Asks the server to approve a coin operation, using fastClient's short timeouts. Returns null
     * when no answer arrives or the reply has no decision.
     */
    override suspend fun authorize(
        transactionId: String,
        uid: String,
        counter: Long,
        balanceCents: Long,
        type: String,
        amountCents: Long,
        paymentMethod: String?,
        voucherId: String?
    ): AuthorizationResult? = withContext(Dispatchers.IO) {
        // The body is built and sent inside the try, so any IOException from the call becomes a
        // null result.
        try {
            // The uid is upper-cased before sending, matching how other coin calls in this client
            // normalize UIDs.
            val body = JSONObject()
                .put("transaction_id", transactionId)
                .put("uid", uid.uppercase())
                .put("counter", counter)
                .put("balance_cents", balanceCents)
                .put("type", type)
                .put("amount_cents", amountCents)
            // Unlike the other bodies here, optional fields are left out entirely when null rather
            // than sent as JSON null.
            paymentMethod?.let { body.put("payment_method", it) }
            voucherId?.let { body.put("voucher_id", it) }
            val req = post("v1/authorize", body)
            // The status code is ignored. Any reply whose body parses as JSON with a non-empty
            // decision gives a result, so a non-2xx answer that carries a decision is still
            // returned.
            executeWith(fastClient, req) { code, responseBody ->
                val json = runCatching { JSONObject(responseBody) }.getOrNull()
                // A missing decision reads as "", which, like a non-JSON body, yields null.
                val decision = json?.optString("decision").orEmpty()
                if (json == null || decision.isEmpty()) null else AuthorizationResult(
                    decision,
                    json.optBoolean("authorized", false),
                    if (json.isNull("reason")) null else json.optString("reason"),
                    if (json.isNull("known_counter")) null else json.optLong("known_counter"),
                    if (json.isNull("known_balance_cents")) null
                    else json.optLong("known_balance_cents")
                )
            }
        } catch (_: IOException) {
            // A timeout or connection error gives null, so the caller falls back to its own
            // offline handling.
            null
        }
    }

    /**
     * Downloads the signed ticket list, with each ticket encoded as a positional array rather than
     * an object.
     */
    override fun fetchTicketSnapshot(): TicketSnapshotPayload? = try {
        // format=2 selects that array row layout, and the reply's own format field is read back
        // below.
        val req = get("v1/tickets/snapshot?format=2")
        execute(req) { code, body ->
            if (code !in 200..299) null
            else {
                val json = JSONObject(body)
                val arr = json.optJSONArray("tickets") ?: JSONArray()
                val rows = (0 until arr.length()).map { i ->
                    val item = arr.getJSONArray(i)
                    TicketSnapshotStore.TicketRow(
                        item.getString(0), item.getString(1),
                        item.optString(2).takeIf { it.isNotBlank() }?.let {
                            // Column 2 is parsed as an ISO-8601 offset date-time and converted to
                            // epoch milliseconds. A blank or unparsable value becomes null instead
                            // of failing the row.
                            runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
                        },
                        item.optString(3).takeIf { it.isNotBlank() && it != "null" },
                        item.optBoolean(4),
                        if (item.length() > 5 && !item.isNull(5))
                            item.optString(5).takeIf { it.isNotBlank() } else null
                    )
                }
                // format falls back to 1 when the reply omits it. reentry defaults to false.
                TicketSnapshotPayload(
                    eventId = json.optInt("event_id"), version = json.optLong("version"),
                    generatedAtMs = json.optLong("generated_at_ms"),
                    reentry = json.optBoolean("reentry"), tickets = rows,
                    signature = json.optString("signature"),
                    format = json.optInt("format", 1)
                )
            }
        }
    } catch (_: IOException) { null }

    override fun fetchAccessConfig(): JSONObject? = try {
        // format=3 is requested, and the reply is returned as a raw JSONObject for the caller to
        // interpret.
        val req = get("v1/access-config?format=3")
        // A non-2xx code or a body that does not parse gives null. runCatching keeps a parse error
        // from escaping.
        execute(req) { code, body -> if (code in 200..299) runCatching { JSONObject(body) }.getOrNull() else null }
    } catch (_: IOException) { null }

    override fun syncTicketScans(scans: List<PendingTicketScan>): List<TicketSyncOutcome>? = try {
        // Each scan becomes one object. operator_id is JSON null when unknown, and granted_offline
        // is always sent.
        val body = JSONObject().put("scans", JSONArray(scans.map { scan ->
            JSONObject()
                .put("client_scan_id", scan.clientScanId)
                .put("qr", scan.qr)
                .put("operator_id", scan.operatorId ?: JSONObject.NULL)
                .put("granted_offline", scan.grantedOffline)
        }))
        // Returns null on a non-2xx code or a network error. A 2xx reply without outcomes gives an
        // empty list.
        execute(post("v1/tickets/sync", body)) { code, responseBody ->
            if (code !in 200..299) null
            else {
                val arr = JSONObject(responseBody).optJSONArray("outcomes") ?: JSONArray()
                (0 until arr.length()).map { i ->
                    val item = arr.getJSONObject(i)
                    // client_scan_id is required and throws if absent. result defaults to "ERROR"
                    // when the server omits it.
                    TicketSyncOutcome(item.getString("client_scan_id"), item.optString("result", "ERROR"))
                }
            }
        }
    } catch (_: IOException) { null }

    /** Gate watchlist of the event, as a signed list of upper-case UIDs. */
    override fun fetchWatchlist(): WatchlistPayload? = try {
        // Same signed-list pattern as the other fetches: 2xx only, and a missing array is treated
        // as empty.
        val req = get("v1/watchlist")
        execute(req) { code, body ->
            if (code !in 200..299) null
            else {
                val json = JSONObject(body)
                // uids is a plain string array, not objects, and getString throws on a non-string
                // entry.
                val arr = json.optJSONArray("uids") ?: JSONArray()
                // Each UID is upper-cased, so the list matches the upper-case form that authorize
                // and the coin calls send.
                WatchlistPayload(
                    eventId = json.optInt("event_id"),
                    version = json.optLong("version"),
                    generatedAtMs = json.optLong("generated_at_ms"),
                    expiresAtMs = json.optLong("expires_at_ms"),
                    uids = (0 until arr.length()).map { arr.getString(it).uppercase() },
                    signature = json.optString("signature")
                )
            }
        }
    } catch (_: IOException) { null }

    /** Enrolls the terminal. Throws [EnrollmentRejected] when the server refuses it and
     *  IOException on network errors. */
    suspend fun enroll(
        code: String,
        terminalUuid: String,
        publicKeyBase64: String,
        name: String
    ): ProvisioningPayload = withContext(Dispatchers.IO) {
        // A 4-digit code is sent as the organizer's PIN, anything else as the terminal's
        // enrollment code.
        val body = JSONObject()
            .put("terminal_uuid", terminalUuid).put("public_key", publicKeyBase64).put("name", name)
            .apply {
                // Exactly four characters, all digits, is sent as "pin". For example, "1234"
                // becomes pin while "12345" or "ab12" goes as code, upper-cased to "AB12".
                if (code.length == 4 && code.all { it.isDigit() }) put("pin", code)
                else put("code", code.uppercase())
            }
        // authenticated=false leaves out the Authorization header, but the protocol header is
        // still sent. There is no catch here, so IOException reaches the caller.
        execute(post("v1/terminals/enroll", body, authenticated = false)) { responseCode, responseBody ->
            if (responseCode !in 200..299) {
                // Thrown from inside the handler. executeWith's use block closes the response
                // before the exception leaves, and the message comes from enrollmentError.
                throw EnrollmentRejected(enrollmentError(responseCode, responseBody))
            }
            // A 2xx body missing provisioning or any required key throws JSONException.
            val json = JSONObject(responseBody)
            val p = json.getJSONObject("provisioning")
            // Unlike fetchProvisioning, apiToken is required here from api_token, and the
            // terminals_online fields are not read.
            ProvisioningPayload(
                companyId = p.getLong("company_id"), companyName = p.optString("company_name"),
                eventId = p.getInt("event_id"), eventName = p.optString("event_name"),
                keyVersion = p.getInt("key_version"), role = p.getString("role"),
                terminalUuid = p.getString("terminal_uuid"), masterKeyBase64 = p.getString("master_key"),
                issuedAtMs = p.getLong("issued_at_ms"),
                allowDegradedPayments = p.optBoolean("allow_degraded_payments", false),
                allowDegradedTopups = p.optBoolean("allow_degraded_topups", false),
                coinPriceCents = p.optLong("coin_price_cents"),
                eventServerUrl = p.optString("event_server_url"),
                cloudUrl = p.optString("cloud_url"),
                voucherPublicKeyBase64 = p.optString("voucher_public_key"),
                signature = json.getString("provisioning_signature"),
                apiToken = json.getString("api_token"),
                serverPublicKeyBase64 = json.getString("server_public_key"),
                // Operator behind the credential used to enroll, if any.
                operatorId = json.optJSONObject("operator")?.optLong("id")
                    ?.takeIf { json.optJSONObject("operator") != null },
                operatorName = json.optJSONObject("operator")?.optString("name")
            )
        }
    }

    /**
     * History of a coin in the active event: who recharged or charged it, when and how much.
     * Null on a non-2xx answer or without connectivity.
     */
    suspend fun fetchCoinHistory(uid: String): List<RemoteCoinEvent>? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. Only IOException becomes null.
        try {
            // The uid is upper-cased into the path, for example "ab01" requests
            // "v1/coins/AB01/history".
            val req = get("v1/coins/${uid.uppercase()}/history")
            execute(req) { code, body ->
                if (code !in 200..299) null
                else {
                    // A missing events array gives an empty list. Only a non-2xx code or a network
                    // error gives null.
                    val arr = JSONObject(body).optJSONArray("events") ?: JSONArray()
                    (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        // Each event keeps the server's order. at stays the server's raw text, and
                        // signature_ok defaults to false when absent.
                        RemoteCoinEvent(
                            transactionId = o.optString("transaction_id"),
                            type = o.optString("type"),
                            amountCents = o.optLong("amount_cents"),
                            previousBalanceCents = o.optLong("previous_balance_cents"),
                            newBalanceCents = o.optLong("new_balance_cents"),
                            counter = o.optLong("counter"),
                            terminalUuid = o.optString("terminal_uuid"),
                            operatorName = if (o.isNull("operator_name")) null else o.optString("operator_name"),
                            at = o.optString("at"),
                            signatureOk = o.optBoolean("signature_ok", false)
                        )
                    }
                }
            }
        } catch (_: IOException) { null }
    }

    /**
     * The event's product catalog. An empty list is not an error. Returns null on network
     * trouble, a non-2xx answer or a reply without a product list.
     */
    suspend fun fetchProductCatalog(): RemoteCatalog? = withContext(Dispatchers.IO) {
        // Moves the blocking fetch off the caller's thread. The parsing rules are those of
        // fetchProductCatalogBlocking.
        fetchProductCatalogBlocking()
    }

    override fun fetchProductCatalogBlocking(): RemoteCatalog? = try {
        // format=4 is requested, and the reply's own format is read back with a default of 1.
        val req = get("v1/products?format=4")
        execute(req) { code, body ->
            if (code !in 200..299) null
            else {
                val json = JSONObject(body)
                // Returning null here, rather than an empty list, separates a reply with no
                // products key from an event with zero products.
                val arr = json.optJSONArray("products") ?: return@execute null
                val products = (0 until arr.length()).map { i ->
                    val item = arr.getJSONObject(i)
                    // Missing numbers default to 0 and missing strings to "". contains_alcohol
                    // defaults to false.
                    RemoteProduct(
                        id = item.optLong("id"),
                        name = item.optString("name"),
                        priceCents = item.optLong("price_cents"),
                        kind = item.optString("kind"),
                        position = item.optInt("position"),
                        colorIndex = item.optInt("color_index"),
                        consumptionType = if (item.isNull("consumption_type")) null
                        else item.optInt("consumption_type"),
                        category = if (item.has("category") && !item.isNull("category"))
                            item.optString("category") else null,
                        containsAlcohol = item.optBoolean("contains_alcohol", false)
                    )
                }
                // The signature is passed through. Callers that trust the catalog must check it
                // themselves.
                RemoteCatalog(
                    eventId = json.optInt("event_id"),
                    version = json.optLong("version"),
                    generatedAtMs = json.optLong("generated_at_ms"),
                    signature = json.optString("signature"),
                    products = products,
                    format = json.optInt("format", 1)
                )
            }
        }
    } catch (_: IOException) { null }

    /**
     * Replace the event's catalog with `products` and return what the server stored (with
     * their assigned ids). Null on network trouble or a non-2xx answer.
     */
    suspend fun uploadProductCatalog(products: List<RemoteProduct>): RemoteCatalog? =
        withContext(Dispatchers.IO) { uploadProductCatalogBlocking(products) }

    override fun uploadProductCatalogBlocking(products: List<RemoteProduct>): RemoteCatalog? = try {
        // The upload sends the full list. Product order in the array follows the list order.
        val body = JSONObject().put("products", JSONArray(products.map { product ->
            JSONObject()
                .put("name", product.name)
                .put("price_cents", product.priceCents)
                .put("kind", product.kind)
                .put("position", product.position)
                .put("color_index", product.colorIndex)
                .put("consumption_type", product.consumptionType ?: JSONObject.NULL)
                .put("category", product.category ?: JSONObject.NULL)
                .put("contains_alcohol", product.containsAlcohol)
                .apply { if (product.id > 0) put("id", product.id) }
        }))
        // Only a 2xx reply is parsed, and a non-2xx code returns null.
        execute(post("v1/products", body)) { code, responseBody ->
            if (code !in 200..299) null
            else {
                val json = JSONObject(responseBody)
                // A 2xx reply without a products array yields null, the same as a failure.
                val arr = json.optJSONArray("products") ?: return@execute null
                // The reply is the signed catalog, as GET v1/products gives it.
                RemoteCatalog(
                    eventId = json.optInt("event_id"), version = json.optLong("version"),
                    generatedAtMs = json.optLong("generated_at_ms"), signature = json.optString("signature"),
                    format = json.optInt("format", 1),
                    products = (0 until arr.length()).map { i ->
                        val item = arr.getJSONObject(i)
                        // Parsed with the same field rules as fetchProductCatalogBlocking, so
                        // callers get the stored ids and positions.
                        RemoteProduct(
                            id = item.optLong("id"), name = item.optString("name"),
                            priceCents = item.optLong("price_cents"), kind = item.optString("kind"),
                            position = item.optInt("position"), colorIndex = item.optInt("color_index"),
                            consumptionType = if (item.has("consumption_type") && !item.isNull("consumption_type"))
                                item.optInt("consumption_type") else null,
                            category = if (item.has("category") && !item.isNull("category"))
                                item.optString("category") else null,
                            containsAlcohol = item.optBoolean("contains_alcohol", false)
                        )
                    }
                )
            }
        }
    } catch (_: IOException) { null }

    /** Live totals from the server: null without connectivity or on a non-2xx answer. */
    suspend fun fetchLiveData(): LiveData? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. Only IOException is turned into null.
        try {
            val req = get("v1/live")
            execute(req) { code, body ->
                if (code !in 200..299) null
                else {
                    val j = JSONObject(body)
                    // A missing products array gives an empty product list rather than null.
                    val arr = j.optJSONArray("products")
                    val products = if (arr == null) emptyList() else (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        // A JSON null name becomes "" rather than the text optString would return
                        // for it.
                        LiveProduct(
                            name = if (o.isNull("name")) "" else o.optString("name"),
                            productId = o.optInt("product_id"),
                            terminalUuid = o.optString("terminal_uuid"),
                            quantity = o.optInt("quantity"),
                            totalCents = o.optLong("total_cents")
                        )
                    }
                    // All totals default to 0 when absent. Counts are Int and amounts are Long
                    // cents.
                    LiveData(
                        eventName = j.optString("event_name"),
                        generatedAtMs = j.optLong("generated_at_ms"),
                        topupCents = j.optLong("topup_cents"), topups = j.optInt("topups"),
                        chargeCents = j.optLong("charge_cents"), charges = j.optInt("charges"),
                        refundCents = j.optLong("refund_cents"), refunds = j.optInt("refunds"),
                        floatIssuedCents = j.optLong("float_issued_cents"),
                        floatOutstandingCents = j.optLong("float_outstanding_cents"),
                        freeAmountCents = j.optLong("free_amount_cents"), products = products,
                        // Only "event" marks event-wide products; any other value (or none)
                        // is read as "this terminal only".
                        productsAreEventWide = j.optString("products_scope") == "event"
                    )
                }
            }
        } catch (_: IOException) { null }
    }

    /** Live stats of ONE caja (operator): `?operator_id`. Same as [fetchLiveData] but
     *  per-operator, for the chosen-caja selector. */
    suspend fun fetchOperatorLiveData(operatorId: Long): CajaLiveData? = withContext(Dispatchers.IO) {
        // Same endpoint as fetchLiveData with an operator_id query, parsed into the per-operator
        // shape.
        try {
            val req = get("v1/live?operator_id=$operatorId")
            execute(req) { code, body ->
                if (code !in 200..299) null
                else {
                    val j = JSONObject(body)
                    // last_closure is optional, and when absent lastClosure is null.
                    val lc = j.optJSONObject("last_closure")
                    // The closure's products, when present, are parsed like the top-level ones. A
                    // missing array gives an empty list.
                    val last = lc?.let {
                        CajaLastClosure(
                            closedAtMs = it.optLong("closed_at_ms"),
                            role = if (it.isNull("role")) null else it.optString("role"),
                            topupCents = it.optLong("topup_cents"),
                            topupCashCents = it.optLong("topup_cash_cents"),
                            topupCardCents = it.optLong("topup_card_cents"),
                            chargeCents = it.optLong("charge_cents"),
                            refundCents = it.optLong("refund_cents"),
                            refundCashCents = it.optLong("refund_cash_cents"),
                            refundCardCents = it.optLong("refund_card_cents"),
                            openingCashCents = it.optLong("opening_cash_cents"),
                            declaredCashCents = it.optLong("declared_cash_cents"),
                            differenceCents = it.optLong("difference_cents"),
                            products = it.optJSONArray("products")?.let { pa ->
                                (0 until pa.length()).map { i ->
                                    val o = pa.getJSONObject(i)
                                    // Positional arguments in the LiveProduct order: name, product
                                    // id, terminal uuid, quantity and total cents.
                                    LiveProduct(
                                        if (o.isNull("name")) "" else o.optString("name"),
                                        o.optInt("product_id"), o.optString("terminal_uuid"),
                                        o.optInt("quantity"), o.optLong("total_cents")
                                    )
                                }
                            } ?: emptyList()
                        )
                    }
                    // Top-level products are the operator's current totals, separate from those of
                    // the last closure.
                    val arr = j.optJSONArray("products")
                    val products = if (arr == null) emptyList() else (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        LiveProduct(
                            name = if (o.isNull("name")) "" else o.optString("name"),
                            productId = o.optInt("product_id"),
                            terminalUuid = o.optString("terminal_uuid"),
                            quantity = o.optInt("quantity"),
                            totalCents = o.optLong("total_cents")
                        )
                    }
                    // openingCashCents is null when the key is missing or JSON null, while the
                    // other amounts default to 0.
                    CajaLiveData(
                        operatorId = j.optLong("operator_id"),
                        operatorName = j.optString("operator_name"),
                        abierta = j.optBoolean("abierta"),
                        topupCents = j.optLong("topup_cents"), topups = j.optInt("topups"),
                        topupCashCents = j.optLong("topup_cash_cents"),
                        topupCardCents = j.optLong("topup_card_cents"),
                        chargeCents = j.optLong("charge_cents"), charges = j.optInt("charges"),
                        refundCents = j.optLong("refund_cents"), refunds = j.optInt("refunds"),
                        refundCashCents = j.optLong("refund_cash_cents"),
                        refundCardCents = j.optLong("refund_card_cents"),
                        floatOutstandingCents = j.optLong("float_outstanding_cents"),
                        openingCashCents = if (j.isNull("opening_cash_cents")) null else j.optLong("opening_cash_cents"),
                        lastClosure = last,
                        products = products
                    )
                }
            }
        } catch (_: IOException) { null }
    }

    /** List a role's cajas (operators) with whether they are currently open (`abierta`).
     *  Empty if the server lists none; null without connectivity or on a non-2xx answer. */
    suspend fun fetchCajas(role: String): List<Caja>? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. Only IOException becomes null.
        try {
            // The role is inserted into the query as given, for example role "X" requests
            // "v1/operators/live?role=X".
            val req = get("v1/operators/live?role=$role")
            execute(req) { code, body ->
                if (code !in 200..299) null
                else {
                    // A 2xx reply without a cajas array returns an empty list rather than null.
                    val arr = JSONObject(body).optJSONArray("cajas") ?: return@execute emptyList()
                    (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        // Positional arguments: operator id, name and open flag, with defaults 0,
                        // "" and false.
                        Caja(o.optLong("operator_id"), o.optString("name"), o.optBoolean("abierta"))
                    }
                }
            }
        } catch (_: IOException) { null }
    }

    /** Totals of all of a role's cajas: the server aggregates WITHOUT `operator_id` and returns the
     *  products by terminal. Null without data. */
    suspend fun fetchCajasTotal(role: String): CajaLiveData? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. Only IOException becomes null.
        try {
            // Queries v1/live by role with no operator_id, so the totals cover the whole role.
            val req = get("v1/live?role=$role")
            execute(req) { code, body ->
                if (code !in 200..299) null
                else {
                    val j = JSONObject(body)
                    val arr = j.optJSONArray("products")
                    val products = if (arr == null) emptyList() else (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        LiveProduct(
                            name = if (o.isNull("name")) "" else o.optString("name"),
                            productId = o.optInt("product_id"),
                            terminalUuid = o.optString("terminal_uuid"),
                            quantity = o.optInt("quantity"),
                            totalCents = o.optLong("total_cents")
                        )
                    }
                    // The reply is role-wide, so operatorId, operatorName and abierta are fixed to
                    // 0L, "" and false, and openingCashCents and lastClosure are null.
                    CajaLiveData(
                        operatorId = 0L, operatorName = "", abierta = false,
                        topupCents = j.optLong("topup_cents"), topups = j.optInt("topups"),
                        topupCashCents = j.optLong("topup_cash_cents"),
                        topupCardCents = j.optLong("topup_card_cents"),
                        chargeCents = j.optLong("charge_cents"), charges = j.optInt("charges"),
                        refundCents = j.optLong("refund_cents"), refunds = j.optInt("refunds"),
                        refundCashCents = j.optLong("refund_cash_cents"),
                        refundCardCents = j.optLong("refund_card_cents"),
                        floatOutstandingCents = j.optLong("float_outstanding_cents"),
                        openingCashCents = null, lastClosure = null, products = products
                    )
                }
            }
        } catch (_: IOException) { null }
    }

    /** Access counters, optionally for one operator. */
    suspend fun fetchAccesoStats(operatorId: Long? = null): AccesoStats? = withContext(Dispatchers.IO) {
        // Runs fetchAccesoStatsWork on the IO dispatcher, passing this client so it can reuse the
        // request helpers.
        fetchAccesoStatsWork(operatorId, this@CoinApiClient)
    }

    /** Validate a ticket QR online. */
    suspend fun validateTicket(qr: String, clientScanId: String, operatorId: Long?): TicketValidationResult =
        withContext(Dispatchers.IO) {
            // Runs validateTicketWork on the IO dispatcher with this client.
            validateTicketWork(qr, clientScanId, operatorId, this@CoinApiClient)
        }

    /** Reports the operator (and cash desk) active on this terminal. Best-effort. */
    suspend fun reportActiveOperator(operatorId: Long?, cashDeskId: Long? = null): Boolean =
        withContext(Dispatchers.IO) {
            // Runs reportActiveOperatorWork on the IO dispatcher with this client.
            reportActiveOperatorWork(operatorId, cashDeskId, this@CoinApiClient)
        }

    /**
     * A cash desk's operational state: which OTHER terminals have an open shift there, the cash
     * accumulated in its shifts, and whether it is closed. Null when there is no connection, on a
     * non-2xx answer or when the reply cannot be read.
     */
    suspend fun fetchCashDeskStatus(cashDeskId: Long): CashDeskStatus? = withContext(Dispatchers.IO) {
        // Unlike most methods here, JSONException is caught as well, so an unreadable reply also
        // gives null.
        try {
            val req = get("v1/cash-desks/$cashDeskId/status")
            execute(req) { code, body ->
                if (code !in 200..299) null else {
                    val j = JSONObject(body)
                    // A missing open_elsewhere array means no other terminal has a shift open
                    // there.
                    val arr = j.optJSONArray("open_elsewhere") ?: JSONArray()
                    CashDeskStatus(
                        cashDeskId = j.optLong("cash_desk_id"),
                        closed = j.optBoolean("closed", false),
                        openingCashCents = j.optLong("opening_cash_cents"),
                        cashInCents = j.optLong("cash_in_cents"),
                        cashOutCents = j.optLong("cash_out_cents"),
                        expectedCashCents = j.optLong("expected_cash_cents"),
                        shifts = j.optInt("shifts"),
                        openElsewhere = (0 until arr.length()).map { i ->
                            val o = arr.getJSONObject(i)
                            // Each entry shows the operator name, or the terminal name when the
                            // operator name is blank or missing.
                            o.optString("operator_name").ifBlank { o.optString("terminal_name") }
                        }
                    )
                }
            }
        } catch (_: IOException) { null } catch (_: JSONException) { null }
    }

    /** Publishes a new coin price to the server; true on a 2xx answer. */
    suspend fun publishCoinPrice(cents: Long): Boolean = withContext(Dispatchers.IO) {
        // Sent on the default client. A non-2xx code or a network error returns false.
        try {
            execute(post("v1/coin-price", JSONObject().put("coin_price_cents", cents))) { c, _ -> c in 200..299 }
        } catch (_: IOException) { false }
    }

    /**
     * Tells the server this terminal is being retired.
     *
     * @return [RetireResult.CONFIRMADO] on a 2xx answer, [RetireResult.YA_FUERA] when the server
     *  already rejects this terminal's credentials, [RetireResult.DESCONOCIDO] otherwise or
     *  without connection.
     */
    enum class RetireResult { CONFIRMADO, YA_FUERA, DESCONOCIDO }

    /**
     * Posts an empty body to the retire endpoint and maps the status to a RetireResult.
     */
    suspend fun retireTerminal(): RetireResult = withContext(Dispatchers.IO) {
        try {
            // 2xx confirms. 401 means the server already rejects this terminal's credentials.
            execute(post("v1/terminals/retire", JSONObject())) { code, _ ->
                when {
                    code in 200..299 -> RetireResult.CONFIRMADO
                    // 401: this terminal's credentials are no longer accepted.
                    code == 401 -> RetireResult.YA_FUERA
                    else -> RetireResult.DESCONOCIDO
                }
            }
        } catch (_: IOException) {
            // No answer leaves the outcome unknown, so a network failure maps to DESCONOCIDO
            // rather than CONFIRMADO.
            RetireResult.DESCONOCIDO
        }
    }

    /**
     * Strike an operator off the event. Returns null on success, or the message to show to
     * the user.
     */
    suspend fun retireOperator(operatorId: Long): String? = withContext(Dispatchers.IO) {
        // The code is mapped to a message shown to the user, and only 2xx gives null.
        try {
            execute(post("v1/operators/$operatorId/retire", JSONObject())) { code, body ->
                when {
                    code in 200..299 -> null
                    // 409 uses the server's reason when the body parses and the reason is not
                    // blank. Otherwise it falls back to the fixed text.
                    code == 409 -> runCatching { JSONObject(body).optString("reason") }
                        .getOrNull()?.takeIf { it.isNotBlank() }
                        ?: "Es el unico organizador del evento."
                    // 403 and 404 have their own fixed messages. Any other code quotes the number.
                    code == 403 -> "Este terminal no puede dar de baja a nadie."
                    code == 404 -> "Esa persona ya no esta en el evento."
                    else -> "El servidor no ha aceptado la baja (codigo $code)."
                }
            }
        } catch (_: IOException) {
            // Without an answer nothing is known, so this must not look like it worked.
            "Sin conexion con el servidor. La baja tiene que quedar escrita alli, asi que no se ha hecho nada: busca cobertura y vuelve a intentarlo."
        }
    }

    /**
     * Look up the server's state of a coin: last counter, balance, status and top-up breakdown.
     * Returns null without connectivity or on a non-2xx answer.
     */
    suspend fun lookupCoin(uid: String): RemoteCoin? = withContext(Dispatchers.IO) { lookupCoinBlocking(uid) }

    /**
     * Blocking body of lookupCoin. The uid is upper-cased into the path.
     */
    private fun lookupCoinBlocking(uid: String): RemoteCoin? = try {
        val req = get("v1/coins/${uid.uppercase()}")
        execute(req) { code, body ->
            if (code !in 200..299) null
            else {
                val j = JSONObject(body)
                // uid is required and throws JSONException if absent. coin_id and status_reason
                // are null when missing or JSON null, and the amounts default to 0.
                RemoteCoin(
                    uid = j.getString("uid"),
                    coinId = if (j.isNull("coin_id")) null else j.getLong("coin_id"),
                    lastCounter = j.optLong("last_counter"), lastBalanceCents = j.optLong("last_balance_cents"),
                    status = j.optString("status"),
                    statusReason = if (j.isNull("status_reason")) null else j.optString("status_reason"),
                    topupCashCents = j.optLong("topup_cash_cents"),
                    topupCardCents = j.optLong("topup_card_cents"),
                    topupOnlineCents = j.optLong("topup_online_cents"),
                    topupUnknownCents = j.optLong("topup_unknown_cents")
                )
            }
        }
    } catch (_: IOException) { null }

    /**
     * Ask the server to authorize reissuing a coin. Returns the reissue token, or null if not
     * authorized or there is no connectivity.
     */
    suspend fun authorizeReissue(uid: String, reason: String): ReissueAuthorization? =
        withContext(Dispatchers.IO) { authorizeReissueBlocking(uid, reason) }

    private fun authorizeReissueBlocking(uid: String, reason: String): ReissueAuthorization? = try {
        // The uid is upper-cased into the path, and the reason goes in the body.
        val req = post("v1/coins/${uid.uppercase()}/reissue", JSONObject().put("reason", reason))
        execute(req) { code, body ->
            if (code !in 200..299) null
            else {
                val j = JSONObject(body)
                // token, old_uid and balance_cents are required, and a 2xx reply missing any of
                // them throws. flags defaults to 0.
                ReissueAuthorization(
                    token = j.getString("token"),
                    oldUid = j.getString("old_uid"),
                    balanceCents = j.getLong("balance_cents"),
                    flags = j.optInt("flags", 0)
                )
            }
        }
    } catch (_: IOException) { null }

    /**
     * Claim a pending recharge for this UID. Returns the voucher the server reserved, or null
     * when none was reserved or there is no connectivity.
     */
    suspend fun claimPendingRecharge(uid: String): PendingRecharge? = withContext(Dispatchers.IO) { claimPendingRechargeBlocking(uid) }

    /**
     * Runs on fastClient, so a slow server gives up after a 2 s connect or 3 s read timeout.
     */
    private fun claimPendingRechargeBlocking(uid: String): PendingRecharge? = try {
        // Each call sends a new random transaction_id, so two claims for the same UID never share
        // an id.
        val body = JSONObject()
            .put("uid", uid.uppercase())
            .put("transaction_id", UUID.randomUUID().toString())
        val req = post("v1/vouchers/claim", body)
        executeWith(fastClient, req) { code, responseBody ->
            if (code !in 200..299) null
            else JSONObject(responseBody).takeIf { it.optString("decision") == "RESERVED" }?.let {
                // voucher_id and amount_cents are required once the decision is RESERVED.
                PendingRecharge(it.getString("voucher_id"), it.getLong("amount_cents"))
            }
        }
    } catch (_: IOException) { null }

    /**
     * Runs releaseAuthorityWork on the IO dispatcher with this client and returns nothing.
     */
    suspend fun releaseAuthority(transactionId: String, uid: String) {
        withContext(Dispatchers.IO) {
            releaseAuthorityWork(transactionId, uid, this@CoinApiClient)
        }
    }

    /**
     * Serializes one transaction for uploadEvents. type and payment_method go as enum names, and
     * nullable fields go as JSON null.
     */
    private fun toJson(t: TransactionEntity): JSONObject = JSONObject()
        .put("transaction_id", t.transactionId).put("uid", t.uid).put("coin_id", t.coinId)
        .put("type", t.type.name).put("amount_cents", t.amountCents)
        .put("previous_balance_cents", t.previousBalanceCents).put("new_balance_cents", t.newBalanceCents)
        .put("counter", t.counter).put("device_time_ms", t.timestamp)
        .put("slot_written", t.slotWritten ?: JSONObject.NULL)
        .put("reissue_of_uid", t.reissueOfUid.ifEmpty { JSONObject.NULL })
        .put("operator_id", t.operatorId ?: JSONObject.NULL).put("operator_name", t.operatorName ?: JSONObject.NULL)
        .put("payment_method", t.paymentMethod?.name ?: JSONObject.NULL)
        .put("courtesy_reason", t.courtesyReason ?: JSONObject.NULL)
        .put("cash_cents", t.cashCents).put("card_cents", t.cardCents)
        .put("voucher_id", t.voucherId ?: JSONObject.NULL)
        .put("online_cents", t.onlineCents)
        .put("stock_batch_id", t.stockBatchId ?: JSONObject.NULL)
        .put("previous_flags", t.previousFlags ?: JSONObject.NULL)
        .put("new_flags", t.newFlags ?: JSONObject.NULL)
        .put("consumptions_used", t.consumptionsUsed ?: JSONObject.NULL)
        .put("ticket_code", t.ticketCode ?: JSONObject.NULL)
        .put("sale_lines", t.saleLines.ifEmpty { JSONObject.NULL })
        .put("signature", t.signature.ifEmpty { JSONObject.NULL })

    /**
     * The error key from a JSON body takes priority over the status code. A body that does not
     * parse counts as no key.
     */
    private fun enrollmentError(responseCode: Int, responseBody: String): String {
        // optString returns "" when there is no error field, which falls to the status-code
        // branch.
        val key = runCatching { JSONObject(responseBody).optString("error") }.getOrNull().orEmpty()
        return when (key) {
            "invalid_pin" -> "Ese PIN no es de nadie. Revisalo con el organizador."
            "outside_window" -> "Tu PIN todavia no sirve: se puede entrar desde 7 dias antes del evento hasta que termina."
            "invalid_code" -> "Ese codigo de alta no vale: o ya se uso, o ha caducado."
            "invalid_enrollment" -> "No se ha podido dar de alta. Revisa el numero de evento y la contrasena, y que el organizador tenga las altas abiertas."
            "too_many_attempts" -> "Demasiados intentos fallidos desde esta red. Espera unos minutos."
            "invalid_public_key" -> "Este telefono no ha podido presentar su clave."
            "terminal_uuid_in_use" -> "Ya hay otro telefono activo con la identidad de este. Si es este mismo movil restaurado o cambiado, pide al organizador que lo de de baja en el panel y repite el alta."
            "protocol_outdated" -> "Esta version de la app es demasiado antigua para este servidor. Actualizala antes de dar de alta este terminal."
            else -> when (responseCode) {
                // Without a known key, 429 gets a retry message and any other code quotes the
                // number. For example, 500 gives "HTTP 500".
                429 -> "El servidor esta recibiendo demasiadas peticiones. Reintenta."
                else -> "El servidor rechazo el alta (HTTP $responseCode)."
            }
        }
    }

    /**
     * Every POST carries the protocol header and a JSON body. The bearer token is added unless
     * authenticated is false, which only enroll uses.
     */
    internal fun post(path: String, body: JSONObject, authenticated: Boolean = true): Request {
        val builder = Request.Builder().url(url(path))
            .header("X-Coin-Protocol", ProtocolVersions.header())
            .post(body.toString().toRequestBody(JSON))
        // authorize() here is the private builder extension below, not the suspend method of the
        // same name.
        if (authenticated) builder.authorize()
        return builder.build()
    }

    /**
     * GETs are always authenticated, unlike post.
     */
    internal fun get(path: String): Request {
        val builder = Request.Builder().url(url(path))
            .header("X-Coin-Protocol", ProtocolVersions.header())
            .get()
        builder.authorize()
        return builder.build()
    }

    /**
     * When tokenProvider returns null, no Authorization header is added and the request is still
     * sent.
     */
    private fun Request.Builder.authorize() {
        // tokenProvider is called for each request built, so a changed token is picked up on the
        // next call.
        tokenProvider()?.let { header("Authorization", "Bearer $it") }
    }

    /**
     * Trailing slashes are trimmed before "/api/" is appended. For example, base "host/" and path
     * "v1/health" give "host/api/v1/health".
     */
    private fun url(path: String): String = baseUrl.trimEnd('/') + "/api/" + path

    /**
     * Uses client, the default-timeout one.
     */
    internal fun <T> execute(request: Request, handler: (Int, String) -> T): T = executeWith(client, request, handler)

    /**
     * execute() throws IOException on network failure. The handler gets the status code and the
     * body text, or "" when there is no body, and use closes the response even if the handler
     * throws.
     */
    internal fun <T> executeWith(httpClient: OkHttpClient, request: Request, handler: (Int, String) -> T): T =
        httpClient.newCall(request).execute().use { response ->
            handler(response.code, response.body?.string().orEmpty())
        }

    /**
     * fastClient is derived from client with newBuilder, so it shares the connection pool and
     * dispatcher and only overrides the connect and read timeouts.
     */
    companion object {
        /**
         * Media type for every POST body built by post.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * 10 s to connect and 20 s to read or write, with retries on connection failure.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true).build()
    }
}

/** IDs de transacción que la API marcó como error/rejected en la lista `results` de una respuesta. */
fun failedTransactionIds(json: JSONObject): Set<String> {
    // A reply without a results array yields an empty set.
    val results = json.optJSONArray("results") ?: return emptySet()
    // LinkedHashSet keeps the order of first appearance and drops repeated ids.
    val failed = LinkedHashSet<String>()
    for (i in 0 until results.length()) {
        // Entries that are not objects are skipped.
        val result = results.optJSONObject(i) ?: continue
        val status = result.optString("status")
        // A missing or null transaction_id becomes "", which the check below then skips.
        val txId = if (result.isNull("transaction_id")) "" else result.optString("transaction_id")
        // Only the statuses error and rejected count. Any other status, or a missing one, is
        // ignored.
        if ((status == "error" || status == "rejected") && txId.isNotEmpty()) failed.add(txId)
    }
    // For example, results [{status error, id a}, {status ok, id b}, {status rejected, id a}] give
    // {a}.
    return failed
}
