/*
 * Stand-in for the event server (not the real one; see EventServer.kt): the in-memory state of one
 * event and the work behind each endpoint that data/sync/CoinApiClient calls. It is seeded from
 * stubs/resources/event-server-seed.json and every upload changes it for the run only. Signed
 * payloads are signed with this server's own P-256 key over the app's canonical bytes
 * (sync/Canonical.kt).
 */
package com.drabenia.nfccoin.stubs

import com.drabenia.nfccoin.core.SaleLines
import com.drabenia.nfccoin.crypto.Base64Compat
import com.drabenia.nfccoin.crypto.PinHasher
import com.drabenia.nfccoin.sync.Canonical
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

/** An HTTP status and its JSON body. */
class Reply(val code: Int, val body: JSONObject = JSONObject())

class EventState(seed: JSONObject, private val clock: () -> Long = System::currentTimeMillis) {

    class Operator(val id: Long, val name: String, val role: String, val pinHash: String) {
        var retired = false
        var isOpen = false
        /** closed_at_ms of the operator's last closure: a movement after it belongs to the open shift. */
        var lastClosedAtMs = 0L
    }

    class Terminal(val uuid: String, val name: String, val role: String, val publicKey: PublicKey, val token: String) {
        var retired = false
        var revoked = false
        var lastSeenMs = 0L
        var activeOperatorId: Long? = null
        var cashDeskId: Long? = null
    }

    private class Code(val code: String, val role: String, val validUntilMs: Long) { var used = false }
    private class Desk(val id: Long, val name: String, val qrToken: String) { var closed = false }
    private class Product(val id: Long, val name: String, val priceCents: Long, val kind: String, val position: Int,
                          val colorIndex: Int, val consumptionType: Int?, val category: String?, val containsAlcohol: Boolean)
    private class TicketType(val ref: String, val name: String, val daysMask: Int, val accessClass: Int,
                             val consumptions: List<Int>, val minor: Boolean)
    private class Ticket(val code: String, val typeRef: String, val holder: String?, val guardian: String?) {
        var checkedInAtMs: Long? = null
        var scannedBy: Long? = null
        var entitlementGranted = false
    }
    private class Coin(val uid: String) {
        var coinId: Long? = null
        var counter: Long? = null
        var balanceCents = 0L
        var flags = 0L
        var status = "ACTIVE"
        var statusReason: String? = null
        val topups = LongArray(4) // cash, card, online, unknown
    }
    /**
     * A money movement as the live totals count it: a coin event or a direct sale, at its device time
     * (a direct sale, which carries none, at its arrival), which places it in its operator's shift.
     */
    private class Movement(val atMs: Long, val terminal: Terminal, val operatorId: Long?, val type: String, val amountCents: Long,
                           val cashCents: Long, val cardCents: Long, val courtesy: Boolean, val saleLines: String?, val balanceDeltaCents: Long)
    private class StoredEvent(val json: JSONObject, val terminal: Terminal)
    private class Closure(val json: JSONObject)
    private class Authorization(val transactionId: String, val counter: Long, val atMs: Long)
    private class Voucher(val id: String, val uid: String, val amountCents: Long) { var redeemed = false }

    private val random = SecureRandom()
    private val startedAt = clock()
    private val companyId: Long
    private val companyName: String
    private val eventId: Int
    private val eventName: String
    private val startsAtMs: Long
    private val endsAtMs: Long
    private val testCoinsUntilMs: Long
    private val allowDegradedPayments: Boolean
    private val allowDegradedTopups: Boolean
    private val refundsOpen: Boolean
    private val reentry: Boolean
    private val cutoffHour: Int
    private var coinPriceCents: Long
    private val codes: List<Code>
    private val operators: MutableList<Operator>
    private val desks: List<Desk>
    private var products: List<Product>
    private val consumptionNames: List<String>
    private val days: List<String>
    private val classes: List<String>
    private val ticketTypes: List<TicketType>
    private val tickets: List<Ticket>
    private val blocked = LinkedHashSet<String>()
    private val vouchers: List<Voucher>

    private val serverKeys = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /** This server's public key, X.509 SPKI in Base64, as terminals get it at enrollment. */
    val serverPublicKeyBase64: String = Base64Compat.encode(serverKeys.public.encoded)
    /** The event master key, made fresh for each run and handed to every enrolled terminal. */
    private val masterKeyBase64 = Base64Compat.encode(ByteArray(32).also { random.nextBytes(it) })

    private val terminals = mutableListOf<Terminal>()
    private val coins = HashMap<String, Coin>()
    private val events = LinkedHashMap<String, StoredEvent>()
    private val movements = mutableListOf<Movement>()
    private val directSales = HashSet<String>()
    private val closures = LinkedHashMap<String, Closure>()
    private val authorizations = HashMap<String, Authorization>()
    private val scans = HashMap<String, String>() // client_scan_id -> result
    private val failedEnrollments = HashMap<String, MutableList<Long>>()
    private var operatorsVersion = 1L
    private var desksVersion = 1L
    private var watchlistVersion = 1L
    private var productsVersion = 1L
    private var ticketsVersion = 1L

    init {
        val hours = { h: Long -> startedAt + h * HOUR_MS }
        seed.getJSONObject("company").let { companyId = it.getLong("id"); companyName = it.getString("name") }
        val e = seed.getJSONObject("event")
        eventId = e.getInt("id")
        eventName = e.getString("name")
        startsAtMs = hours(e.optLong("starts_in_hours"))
        endsAtMs = hours(e.optLong("ends_in_hours", 24))
        testCoinsUntilMs = e.optLong("test_coins_for_hours").let { if (it > 0) hours(it) else 0L }
        allowDegradedPayments = e.optBoolean("allow_degraded_payments")
        allowDegradedTopups = e.optBoolean("allow_degraded_topups")
        refundsOpen = e.optBoolean("refunds_open", true)
        reentry = e.optBoolean("reentry")
        cutoffHour = e.optInt("cutoff_hour", 6)
        coinPriceCents = seed.optLong("coin_price_cents")
        codes = seed.objects("enrollment_codes").map {
            Code(it.getString("code").uppercase(), it.getString("role"), hours(it.optLong("valid_for_hours", 24)))
        }
        operators = seed.objects("operators").map {
            Operator(it.getLong("id"), it.getString("name"), it.getString("role"), it.getString("pin_hash"))
        }.toMutableList()
        desks = seed.objects("cash_desks").map { Desk(it.getLong("id"), it.getString("name"), it.getString("qr_token")) }
        products = seed.objects("products").map(::productFrom)
        val access = seed.getJSONObject("access")
        days = access.strings("days")
        classes = access.strings("classes")
        consumptionNames = access.strings("consumption_types")
        ticketTypes = access.objects("ticket_types").map {
            val c = it.getJSONArray("consumptions")
            TicketType(it.getString("ref"), it.getString("name"), it.getInt("days_mask"), it.getInt("access_class"),
                (0 until c.length()).map(c::getInt), it.optBoolean("minor"))
        }
        tickets = seed.objects("tickets").map { Ticket(it.getString("code"), it.getString("type_ref"), it.str("holder"), it.str("guardian")) }
        blocked += seed.strings("blocked_uids").map { it.uppercase() }
        vouchers = seed.objects("pending_recharges").map {
            Voucher(it.getString("voucher_id"), it.getString("uid").uppercase(), it.getLong("amount_cents"))
        }
    }

    // ---- Terminals -------------------------------------------------------------------------

    /** The terminal a bearer token belongs to; a retired terminal's token no longer counts. */
    fun terminalFor(token: String?): Terminal? =
        terminals.firstOrNull { it.token == token && !it.retired }?.also { it.lastSeenMs = clock() }

    /** What the organiser does from the event panel: the terminal is refused from now on. */
    @Synchronized
    fun revokeTerminal(terminalUuid: String) {
        terminals.filter { it.uuid == terminalUuid }.forEach { it.revoked = true }
    }

    fun enroll(body: JSONObject, protocols: String?, remote: String): Reply {
        val now = clock()
        val failures = failedEnrollments.getOrPut(remote) { mutableListOf() }.apply { removeAll { it < now - 10 * 60_000L } }
        if (failures.size >= 5) return error(429, "too_many_attempts")
        if (protocols == null || Canonical.PROVISIONING_PREFIX !in protocols.split(",")) return error(426, "protocol_outdated")
        val uuid = body.str("terminal_uuid") ?: return error(400, "invalid_enrollment")
        val publicKey = runCatching {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64Compat.decode(body.getString("public_key"))))
        }.getOrNull() ?: return error(400, "invalid_public_key")
        var operator: Operator? = null
        val role: String
        val pin = body.str("pin")
        val code = body.str("code")
        when {
            pin != null -> {
                operator = operators.firstOrNull { !it.retired && PinHasher.verify(pin, it.pinHash) }
                    ?: return error(403, "invalid_pin").also { failures += now }
                if (now < startsAtMs - 7 * 24 * HOUR_MS || now > endsAtMs) return error(403, "outside_window")
                role = operator.role
            }
            code != null -> {
                val c = codes.firstOrNull { it.code == code && !it.used && now <= it.validUntilMs }
                    ?: return error(403, "invalid_code").also { failures += now }
                role = c.role
                c.used = true
            }
            else -> return error(400, "invalid_enrollment")
        }
        val active = terminals.firstOrNull { it.uuid == uuid && !it.retired && !it.revoked }
        if (active != null && active.publicKey != publicKey) return error(409, "terminal_uuid_in_use")
        active?.retired = true // the same phone enrolling again takes a new token
        val terminal = Terminal(uuid, body.optString("name"), role, publicKey, randomHex(32)).also { it.lastSeenMs = now }
        terminals += terminal
        failures.clear()
        return Reply(200, provisioningReply(terminal).put("api_token", terminal.token)
            .apply { operator?.let { put("operator", JSONObject().put("id", it.id).put("name", it.name)) } })
    }

    fun provisioning(t: Terminal): Reply {
        val now = clock()
        val online = terminals.filter { !it.retired && !it.revoked && now - it.lastSeenMs <= 10 * 60_000L }
        val byRole = JSONObject()
        online.groupingBy { it.role }.eachCount().forEach { (role, n) -> byRole.put(role, n) }
        return Reply(200, provisioningReply(t).put("terminals_online", online.size)
            .put("terminals_online_by_role", byRole).put("ticketing_published", tickets.isNotEmpty()))
    }

    private fun provisioningReply(t: Terminal): JSONObject {
        val issuedAt = clock()
        val signed = Canonical.provisioning(
            companyId, eventId, KEY_VERSION, t.role, t.uuid, masterKeyBase64, issuedAt,
            allowDegradedPayments, allowDegradedTopups, coinPriceCents, "", "", ""
        )
        return JSONObject()
            .put("provisioning", JSONObject()
                .put("company_id", companyId).put("company_name", companyName)
                .put("event_id", eventId).put("event_name", eventName)
                .put("key_version", KEY_VERSION).put("role", t.role).put("terminal_uuid", t.uuid)
                .put("master_key", masterKeyBase64).put("issued_at_ms", issuedAt)
                .put("allow_degraded_payments", allowDegradedPayments)
                .put("allow_degraded_topups", allowDegradedTopups)
                .put("coin_price_cents", coinPriceCents)
                .put("event_server_url", "").put("cloud_url", "").put("voucher_public_key", ""))
            .put("provisioning_signature", sign(signed))
            .put("server_public_key", serverPublicKeyBase64)
    }

    fun retireTerminal(t: Terminal): Reply {
        t.retired = true
        return ok()
    }

    // ---- Signed lists ----------------------------------------------------------------------

    fun operators(): Reply {
        val now = clock()
        val lines = operators.filter { !it.retired }.map { Canonical.OperatorLine(it.id, it.name, it.role, it.pinHash) }
        val signature = sign(Canonical.operators(eventId, operatorsVersion, now, now + DAY_MS, lines))
        return Reply(200, JSONObject().put("event_id", eventId).put("version", operatorsVersion)
            .put("generated_at_ms", now).put("expires_at_ms", now + DAY_MS)
            .put("operators", JSONArray(lines.map {
                JSONObject().put("id", it.id).put("name", it.name).put("role", it.role).put("pin_hash", it.pinHash)
            }))
            .put("signature", signature))
    }

    fun cashDesks(): Reply {
        val now = clock()
        val lines = desks.map { Canonical.CashDeskLine(it.id, it.name, it.qrToken, it.closed) }
        return Reply(200, JSONObject().put("event_id", eventId).put("version", desksVersion)
            .put("generated_at_ms", now).put("expires_at_ms", now + DAY_MS)
            .put("cash_desks", JSONArray(lines.map {
                JSONObject().put("id", it.id).put("name", it.name).put("qr_token", it.qrToken).put("closed", it.closed)
            }))
            .put("signature", sign(Canonical.cashDesks(eventId, desksVersion, now, now + DAY_MS, lines))))
    }

    fun watchlist(): Reply {
        val now = clock()
        val uids = blocked.toList()
        return Reply(200, JSONObject().put("event_id", eventId).put("version", watchlistVersion)
            .put("generated_at_ms", now).put("expires_at_ms", now + DAY_MS).put("uids", JSONArray(uids))
            .put("signature", sign(Canonical.watchlist(eventId, watchlistVersion, now, now + DAY_MS, uids))))
    }

    fun products(format: Int): Reply = Reply(200, catalog(format.coerceIn(1, 4)))

    private fun catalog(format: Int): JSONObject {
        val now = clock()
        val lines = products.map {
            Canonical.ProductLine(it.id, it.name, it.priceCents, it.kind, it.position, it.colorIndex,
                it.consumptionType, it.category, it.containsAlcohol)
        }
        return JSONObject().put("event_id", eventId).put("version", productsVersion).put("generated_at_ms", now)
            .put("format", format)
            .put("products", JSONArray(products.map {
                JSONObject().put("id", it.id).put("name", it.name).put("price_cents", it.priceCents).put("kind", it.kind)
                    .put("position", it.position).put("color_index", it.colorIndex)
                    .put("consumption_type", it.consumptionType ?: JSONObject.NULL)
                    .put("category", it.category ?: JSONObject.NULL).put("contains_alcohol", it.containsAlcohol)
            }))
            .put("signature", sign(Canonical.products(eventId, productsVersion, now, lines, format)))
    }

    /** The organiser replaces the catalog; products without an id get a new one. */
    fun uploadProducts(t: Terminal, body: JSONObject): Reply {
        if (t.role != ORGANIZER) return error(403, "role_not_allowed")
        var nextId = (products.maxOfOrNull { it.id } ?: 0L) + 1
        products = body.objects("products").map { p ->
            val id = p.optLong("id").takeIf { it > 0 } ?: nextId++
            productFrom(p.put("id", id))
        }
        productsVersion++
        return Reply(200, catalog(4))
    }

    fun accessConfig(): Reply {
        val now = clock()
        val lines = ticketTypes.map {
            Canonical.AccessTicketTypeLine(it.ref, it.name, it.daysMask, it.accessClass, it.consumptions, it.minor)
        }
        val signed = Canonical.accessConfig(eventId, now, cutoffHour, days, classes, consumptionNames, lines, 3, testCoinsUntilMs)
        return Reply(200, JSONObject().put("event_id", eventId).put("generated_at_ms", now).put("cutoff_hour", cutoffHour)
            .put("days", JSONArray(days)).put("classes", JSONArray(classes)).put("consumption_types", JSONArray(consumptionNames))
            .put("ticket_types", JSONArray(ticketTypes.map {
                JSONObject().put("ref", it.ref).put("name", it.name).put("days_mask", it.daysMask)
                    .put("access_class", it.accessClass).put("consumptions", JSONArray(it.consumptions)).put("minor", it.minor)
            }))
            .put("format", 3).put("test_coins_until_ms", testCoinsUntilMs).put("signature", sign(signed)))
    }

    fun ticketSnapshot(): Reply {
        val now = clock()
        val rows = tickets.sortedBy { it.code }
        val hash = rowsHash(rows)
        return Reply(200, JSONObject().put("event_id", eventId).put("version", ticketsVersion).put("generated_at_ms", now)
            .put("reentry", reentry).put("format", 2)
            .put("tickets", JSONArray(rows.map {
                JSONArray().put(it.code).put(typeName(it)).put(it.checkedInAtMs?.let { ms -> iso(ms) } ?: JSONObject.NULL)
                    .put(it.holder ?: JSONObject.NULL).put(it.checkedInAtMs != null).put(it.typeRef)
            }))
            .put("signature", hash?.let { sign(Canonical.ticketSnapshot(eventId, ticketsVersion, now, reentry, it, 2)) } ?: ""))
    }

    /**
     * The row hash the app checks is its own TicketSnapshotStore.rowsHash: it is called here so that
     * both sides hash the same bytes. It is looked up at run time, as data/sync may not be in the
     * build; without it the snapshot goes unsigned.
     */
    private fun rowsHash(rows: List<Ticket>): String? = try {
        val store = Class.forName("com.drabenia.nfccoin.data.sync.TicketSnapshotStore")
        val row = Class.forName("com.drabenia.nfccoin.data.sync.TicketSnapshotStore\$TicketRow")
        val make = row.getConstructor(String::class.java, String::class.java, java.lang.Long::class.java,
            String::class.java, java.lang.Boolean.TYPE, String::class.java)
        val companion = store.getField("Companion").get(null)
        companion.javaClass.getMethod("rowsHash", List::class.java, Integer.TYPE).invoke(companion,
            rows.map { make.newInstance(it.code, typeName(it), it.checkedInAtMs, it.holder, it.checkedInAtMs != null, it.typeRef) },
            2) as String
    } catch (e: Exception) {
        null
    } catch (e: LinkageError) {
        null
    }

    // ---- Coins -----------------------------------------------------------------------------

    /**
     * A batch of events. One whose signature fails against the terminal's key, or that lacks its
     * id, coin or type, refuses the whole batch (422) so that the terminal isolates it; the others
     * are recorded once each and move their coin's state.
     */
    fun uploadEvents(t: Terminal, body: JSONObject): Reply {
        val batch = body.objects("events")
        val bad = batch.filter { e ->
            e.str("transaction_id") == null || e.str("uid") == null || e.optString("type") !in EVENT_TYPES ||
                !verify(t.publicKey, eventCanonical(t, e), e.str("signature"))
        }
        if (bad.isNotEmpty()) {
            return Reply(422, JSONObject().put("error", "invalid_events")
                .put("transaction_ids", JSONArray(bad.map { it.optString("transaction_id") })))
        }
        var accepted = 0
        var duplicates = 0
        var flagged = 0
        val results = JSONArray()
        for (e in batch) {
            val id = e.getString("transaction_id")
            val status = if (events.containsKey(id)) {
                duplicates++; "duplicate"
            } else {
                val coin = coin(e.getString("uid"))
                val suspicious = coin.uid in blocked || coin.status == "REFUNDED"
                record(t, e, coin)
                if (suspicious) { flagged++; "flagged" } else { accepted++; "accepted" }
            }
            results.put(JSONObject().put("transaction_id", id).put("status", status))
        }
        return Reply(200, JSONObject().put("accepted", accepted).put("duplicates", duplicates)
            .put("flagged", flagged).put("results", results))
    }

    private fun record(t: Terminal, e: JSONObject, coin: Coin) {
        val type = e.getString("type")
        val amount = e.optLong("amount_cents")
        val counter = e.optLong("counter")
        events[e.getString("transaction_id")] = StoredEvent(e, t)
        e.long("coin_id")?.let { coin.coinId = it }
        if (coin.counter.let { it == null || counter >= it }) {
            coin.counter = counter
            coin.balanceCents = e.optLong("new_balance_cents")
            e.long("new_flags")?.let { coin.flags = it }
        }
        val method = e.str("payment_method")
        when (type) {
            "CREDIT" -> coin.topups[when (method) { "CASH" -> 0; "CARD" -> 1; "ONLINE" -> 2; else -> 3 }] += amount
            "REFUND" -> { coin.status = "REFUNDED"; coin.statusReason = "Devuelta" }
        }
        if (authorizations[coin.uid]?.transactionId == e.getString("transaction_id")) authorizations.remove(coin.uid)
        e.str("voucher_id")?.let { v -> vouchers.filter { it.id == v }.forEach { it.redeemed = true } }
        if (type == "ENTITLE") e.str("ticket_code")?.let { c -> tickets.filter { it.code == c }.forEach { it.entitlementGranted = true } }
        if (type == "CREDIT" || type == "DEBIT" || type == "REFUND") {
            var cash = e.optLong("cash_cents")
            var card = e.optLong("card_cents")
            if (cash + card == 0L) when (method) { "CASH" -> cash = amount; "CARD" -> card = amount }
            val operatorId = e.long("operator_id")
            val at = e.long("device_time_ms") ?: clock()
            movements += Movement(at, t, operatorId, type, amount, cash, card, method == "CORTESIA", e.str("sale_lines"),
                e.optLong("new_balance_cents") - e.optLong("previous_balance_cents"))
            operatorId?.let(::operator)?.let { if (at > it.lastClosedAtMs) it.isOpen = true }
        }
    }

    private fun eventCanonical(t: Terminal, e: JSONObject): ByteArray = Canonical.event(
        transactionId = e.optString("transaction_id"), companyId = companyId, eventId = eventId, terminalUuid = t.uuid,
        uid = e.optString("uid"), coinId = e.long("coin_id"), type = e.optString("type"),
        amountCents = e.optLong("amount_cents"), previousBalanceCents = e.optLong("previous_balance_cents"),
        newBalanceCents = e.optLong("new_balance_cents"), counter = e.optLong("counter"),
        deviceTimeMs = e.long("device_time_ms"), slotWritten = e.str("slot_written"),
        reissueOfUid = e.str("reissue_of_uid"), operatorId = e.long("operator_id"), operatorName = e.str("operator_name"),
        paymentMethod = e.str("payment_method"), saleLines = e.str("sale_lines"),
        cashCents = e.optLong("cash_cents"), cardCents = e.optLong("card_cents"),
        courtesyReason = e.str("courtesy_reason"), voucherId = e.str("voucher_id"), onlineCents = e.optLong("online_cents"),
        stockBatchId = e.long("stock_batch_id"), previousFlags = e.long("previous_flags"), newFlags = e.long("new_flags"),
        consumptionsUsed = e.str("consumptions_used"), ticketCode = e.str("ticket_code"),
    )

    /** The counter authority: decides from what it knows of the coin whether this write may go ahead. */
    fun authorize(t: Terminal, body: JSONObject): Reply {
        val uid = body.optString("uid").uppercase()
        val counter = body.optLong("counter")
        val balance = body.optLong("balance_cents")
        val type = body.optString("type")
        val coin = coins[uid]
        val held = authorizations[uid]?.takeIf { clock() - it.atMs < AUTHORIZATION_MS }
        val voucher = body.str("voucher_id")
        val (decision, reason) = when {
            type !in (ROLE_OPERATIONS[t.role] ?: emptySet()) -> "ROLE_NOT_ALLOWED" to "Este terminal no puede hacer esta operacion"
            uid in blocked -> "COIN_BLOCKED" to "La moneda esta bloqueada"
            coin?.status == "REFUNDED" -> "COIN_REFUNDED" to "La moneda ya se devolvio"
            type == "REFUND" && !refundsOpen -> "REFUNDS_CLOSED" to "Las devoluciones estan cerradas"
            coin?.counter?.let { counter < it } == true -> "ROLLBACK_DETECTED" to "La moneda presenta un contador ya superado"
            coin != null && coin.counter == counter && coin.balanceCents != balance -> "BALANCE_CONFLICT" to "El saldo no coincide con el conocido"
            held != null && held.transactionId != body.optString("transaction_id") && counter <= held.counter ->
                "COUNTER_CONFLICT" to "Otra operacion tiene esta moneda en curso"
            voucher != null && vouchers.none { it.id == voucher && it.uid == uid && !it.redeemed } ->
                "VOUCHER_NOT_VALID" to "El vale no es valido para esta moneda"
            else -> AUTHORIZED to null
        }
        if (decision == AUTHORIZED) authorizations[uid] = Authorization(body.optString("transaction_id"), counter, clock())
        return Reply(200, JSONObject().put("decision", decision).put("authorized", decision == AUTHORIZED)
            .put("reason", reason ?: JSONObject.NULL)
            .put("known_counter", coin?.counter ?: JSONObject.NULL)
            .put("known_balance_cents", coin?.takeIf { it.counter != null }?.balanceCents ?: JSONObject.NULL))
    }

    fun releaseAuthorization(body: JSONObject): Reply {
        val uid = body.optString("uid").uppercase()
        if (authorizations[uid]?.transactionId == body.optString("transaction_id")) authorizations.remove(uid)
        return ok()
    }

    fun coinState(uid: String): Reply {
        val c = coins[uid.uppercase()] ?: return error(404, "unknown_coin")
        return Reply(200, JSONObject().put("uid", c.uid).put("coin_id", c.coinId ?: JSONObject.NULL)
            .put("last_counter", c.counter ?: 0L).put("last_balance_cents", c.balanceCents)
            .put("status", if (c.uid in blocked && c.status == "ACTIVE") "BLOCKED" else c.status)
            .put("status_reason", c.statusReason ?: JSONObject.NULL)
            .put("topup_cash_cents", c.topups[0]).put("topup_card_cents", c.topups[1])
            .put("topup_online_cents", c.topups[2]).put("topup_unknown_cents", c.topups[3]))
    }

    fun coinHistory(uid: String): Reply = Reply(200, JSONObject().put("events", JSONArray(
        events.values.filter { it.json.optString("uid").equals(uid, ignoreCase = true) }.map { stored ->
            val e = stored.json
            JSONObject().put("transaction_id", e.getString("transaction_id")).put("type", e.getString("type"))
                .put("amount_cents", e.optLong("amount_cents"))
                .put("previous_balance_cents", e.optLong("previous_balance_cents"))
                .put("new_balance_cents", e.optLong("new_balance_cents")).put("counter", e.optLong("counter"))
                .put("terminal_uuid", stored.terminal.uuid).put("operator_name", e.str("operator_name") ?: JSONObject.NULL)
                .put("at", iso(e.long("device_time_ms") ?: 0L, seconds = true))
                .put("signature_ok", true) // only verified events are stored
        })))

    /** The old coin is blocked and its balance and flags go to the one that replaces it. */
    fun reissue(uid: String, body: JSONObject): Reply {
        val c = coins[uid.uppercase()] ?: return error(404, "unknown_coin")
        if (c.uid in blocked || c.status != "ACTIVE") return error(409, "coin_not_active")
        blocked += c.uid
        watchlistVersion++
        c.status = "BLOCKED"
        c.statusReason = "Reemitida: " + body.optString("reason")
        return Reply(200, JSONObject().put("token", randomHex(16)).put("old_uid", c.uid)
            .put("balance_cents", c.balanceCents).put("flags", c.flags))
    }

    fun claimVoucher(body: JSONObject): Reply {
        val v = vouchers.firstOrNull { it.uid == body.optString("uid").uppercase() && !it.redeemed }
            ?: return Reply(200, JSONObject().put("decision", "NONE"))
        return Reply(200, JSONObject().put("decision", "RESERVED").put("voucher_id", v.id).put("amount_cents", v.amountCents))
    }

    fun publishCoinPrice(t: Terminal, body: JSONObject): Reply {
        if (t.role != ORGANIZER) return error(403, "role_not_allowed")
        val cents = body.optLong("coin_price_cents", -1)
        if (cents < 0) return error(400, "invalid_price")
        coinPriceCents = cents
        return ok()
    }

    // ---- Shifts, sales and live totals -----------------------------------------------------

    fun uploadDirectSale(t: Terminal, body: JSONObject): Reply {
        val id = body.str("client_sale_id") ?: return error(400, "missing_client_sale_id")
        if (directSales.add(id)) {
            val operatorId = body.long("operator_id")
            movements += Movement(clock(), t, operatorId, "DEBIT", body.optLong("amount_cents"), body.optLong("cash_cents"),
                body.optLong("card_cents"), false, body.str("sale_lines"), 0L)
            operatorId?.let(::operator)?.isOpen = true
        }
        return ok()
    }

    /** A signed shift closure: it closes the operator's caja and, with kind CLOSE, its cash desk. */
    fun uploadShift(t: Terminal, b: JSONObject): Reply {
        val id = b.str("closure_id") ?: return error(400, "missing_closure_id")
        if (closures.containsKey(id)) return ok()
        val signed = Canonical.shiftClosure(
            id, companyId, eventId, t.uuid, b.long("operator_id"), b.str("operator_name"),
            b.optLong("opened_at_ms"), b.optLong("closed_at_ms"), b.optLong("topup_cents"), b.optInt("topups"),
            b.optLong("charge_cents"), b.optInt("charges"), b.optLong("refund_cents"), b.optInt("refunds"),
            b.optLong("topup_cash_cents"), b.optLong("topup_card_cents"), b.optLong("refund_cash_cents"),
            b.optLong("refund_card_cents"), b.optLong("declared_cash_cents"), b.str("role"),
            b.optLong("opening_cash_cents"), b.optLong("topup_courtesy_cents"), b.optLong("topup_online_cents"),
            b.optLong("refund_online_cents"), b.str("kind"), b.long("cash_desk_id"),
        )
        if (!verify(t.publicKey, signed, b.str("signature"))) return error(422, "bad_signature")
        val op = b.long("operator_id")?.let(::operator)
        closures[id] = Closure(b)
        op?.let { it.lastClosedAtMs = maxOf(it.lastClosedAtMs, b.optLong("closed_at_ms")); it.isOpen = false }
        if (b.str("kind") == "CLOSE") b.long("cash_desk_id")?.let { d ->
            desks.filter { it.id == d && !it.closed }.forEach { it.closed = true; desksVersion++ }
        }
        return ok()
    }

    fun reportActiveOperator(t: Terminal, body: JSONObject): Reply {
        t.activeOperatorId = body.long("operator_id")
        t.cashDeskId = body.long("cash_desk_id")
        t.activeOperatorId?.let(::operator)?.isOpen = true
        return ok()
    }

    fun live(): Reply {
        val all = movements.toList()
        val totals = totals(all)
        return Reply(200, totals.put("event_name", eventName).put("generated_at_ms", clock())
            .put("float_issued_cents", totals.getLong("topup_cents"))
            .put("free_amount_cents", all.filter { it.type == "CREDIT" && it.courtesy }.sumOf { it.amountCents })
            .put("products", productSums(all)).put("products_scope", "event"))
    }

    fun operatorLive(operatorId: Long): Reply {
        val op = operator(operatorId) ?: return error(404, "unknown_operator")
        val last = closures.values.lastOrNull { it.json.long("operator_id") == operatorId }
        val current = shift(op)
        return Reply(200, totals(current).put("operator_id", op.id).put("operator_name", op.name).put("abierta", op.isOpen)
            .put("opening_cash_cents", JSONObject.NULL).put("products", productSums(current))
            .put("last_closure", last?.let { c ->
                val j = c.json
                val expected = j.optLong("opening_cash_cents") + j.optLong("topup_cash_cents") - j.optLong("refund_cash_cents")
                JSONObject().put("closed_at_ms", j.optLong("closed_at_ms")).put("role", j.str("role") ?: JSONObject.NULL)
                    .apply { CLOSURE_AMOUNTS.forEach { put(it, j.optLong(it)) } }
                    .put("difference_cents", j.optLong("declared_cash_cents") - expected)
                    .put("products", productSums(movements.filter {
                        it.operatorId == operatorId && it.atMs in j.optLong("opened_at_ms")..j.optLong("closed_at_ms")
                    }))
            } ?: JSONObject.NULL))
    }

    fun roleLive(role: String): Reply {
        val current = operators.filter { it.role == role }.flatMap(::shift)
        return Reply(200, totals(current).put("products", productSums(current)))
    }

    fun cajas(role: String): Reply = Reply(200, JSONObject().put("cajas", JSONArray(
        operators.filter { it.role == role && !it.retired }.map {
            JSONObject().put("operator_id", it.id).put("name", it.name).put("abierta", it.isOpen)
        })))

    fun cashDeskStatus(t: Terminal, deskId: Long): Reply {
        val desk = desks.firstOrNull { it.id == deskId } ?: return error(404, "unknown_cash_desk")
        val shifts = closures.values.filter { it.json.long("cash_desk_id") == deskId }.map { it.json }
        val opening = shifts.firstOrNull()?.optLong("opening_cash_cents") ?: 0L
        val cashIn = shifts.sumOf { it.optLong("topup_cash_cents") }
        val cashOut = shifts.sumOf { it.optLong("refund_cash_cents") }
        val elsewhere = terminals.filter {
            it !== t && !it.retired && !it.revoked && it.cashDeskId == deskId && it.activeOperatorId != null
        }
        return Reply(200, JSONObject().put("cash_desk_id", desk.id).put("closed", desk.closed)
            .put("opening_cash_cents", opening).put("cash_in_cents", cashIn).put("cash_out_cents", cashOut)
            .put("expected_cash_cents", opening + cashIn - cashOut).put("shifts", shifts.size)
            .put("open_elsewhere", JSONArray(elsewhere.map {
                JSONObject().put("operator_name", it.activeOperatorId?.let(::operator)?.name ?: JSONObject.NULL)
                    .put("terminal_name", it.name)
            })))
    }

    private fun shift(op: Operator) = movements.filter { it.operatorId == op.id && it.atMs > op.lastClosedAtMs }

    private fun totals(m: List<Movement>): JSONObject {
        val topups = m.filter { it.type == "CREDIT" }
        val charges = m.filter { it.type == "DEBIT" }
        val refunds = m.filter { it.type == "REFUND" }
        return JSONObject()
            .put("topup_cents", topups.sumOf { it.amountCents }).put("topups", topups.size)
            .put("topup_cash_cents", topups.sumOf { it.cashCents }).put("topup_card_cents", topups.sumOf { it.cardCents })
            .put("charge_cents", charges.sumOf { it.amountCents }).put("charges", charges.size)
            .put("refund_cents", refunds.sumOf { it.amountCents }).put("refunds", refunds.size)
            .put("refund_cash_cents", refunds.sumOf { it.cashCents }).put("refund_card_cents", refunds.sumOf { it.cardCents })
            .put("float_outstanding_cents", m.sumOf { it.balanceDeltaCents })
    }

    /** Units and money per product and terminal, from the sale lines. */
    private fun productSums(m: List<Movement>): JSONArray {
        val sums = LinkedHashMap<Pair<Long, String>, LongArray>()
        for (mv in m) for (line in SaleLines.decode(mv.saleLines)) {
            val s = sums.getOrPut(line.productId to mv.terminal.uuid) { LongArray(2) }
            s[0] += line.quantity.toLong()
            s[1] += line.totalCents
        }
        return JSONArray(sums.map { (key, s) ->
            JSONObject().put("name", products.firstOrNull { it.id == key.first }?.name ?: JSONObject.NULL)
                .put("product_id", key.first).put("terminal_uuid", key.second).put("quantity", s[0]).put("total_cents", s[1])
        })
    }

    fun retireOperator(t: Terminal, operatorId: Long): Reply {
        if (t.role != ORGANIZER) return error(403, "role_not_allowed")
        val op = operator(operatorId) ?: return error(404, "unknown_operator")
        if (op.role == ORGANIZER && operators.count { !it.retired && it.role == ORGANIZER } == 1) {
            return Reply(409, JSONObject().put("reason", "Es el unico organizador del evento."))
        }
        op.retired = true
        operatorsVersion++
        return ok()
    }

    private fun operator(id: Long) = operators.firstOrNull { it.id == id && !it.retired }

    // ---- Tickets ---------------------------------------------------------------------------

    /** A scan at the gate: the first one lets the ticket in, later ones find it used. */
    fun validateTicket(body: JSONObject): Reply {
        val result = scan(body.optString("client_scan_id"), body.optString("qr"), body.long("operator_id"))
        val ticket = ticketFor(body.optString("qr"))
        return Reply(200, JSONObject().put("result", result)
            .put("ticket_type_name", ticket?.let(::typeName) ?: JSONObject.NULL)
            .put("holder_name", ticket?.holder ?: JSONObject.NULL)
            .put("ticket_type_ref", ticket?.typeRef ?: JSONObject.NULL)
            .put("ticket_code", ticket?.code ?: JSONObject.NULL)
            .put("entitlement_granted", ticket?.entitlementGranted ?: false)
            .put("guardian_name", ticket?.guardian ?: JSONObject.NULL))
    }

    fun syncTicketScans(body: JSONObject): Reply = Reply(200, JSONObject().put("outcomes", JSONArray(
        body.objects("scans").map {
            JSONObject().put("client_scan_id", it.optString("client_scan_id"))
                .put("result", scan(it.optString("client_scan_id"), it.optString("qr"), it.long("operator_id")))
        })))

    /** The same client scan id always gets its first answer. */
    private fun scan(clientScanId: String, qr: String, operatorId: Long?): String = scans.getOrPut(clientScanId) {
        val ticket = ticketFor(qr)
        when {
            ticket == null -> "NOT_FOUND"
            ticket.checkedInAtMs != null -> "ALREADY_USED"
            else -> {
                ticket.checkedInAtMs = clock()
                ticket.scannedBy = operatorId
                ticketsVersion++
                "VALID"
            }
        }
    }

    /** A ticket QR names its code as the third dot-separated part; a bare code is taken as is. */
    private fun ticketFor(qr: String): Ticket? {
        val text = qr.trim()
        val code = text.split(".").getOrNull(2) ?: text
        return tickets.firstOrNull { it.code == code }
    }

    fun ticketStats(operatorId: Long?): Reply {
        val scanned = tickets.count { it.checkedInAtMs != null }
        return Reply(200, JSONObject().put("sold", tickets.size).put("scanned", scanned).put("remaining", tickets.size - scanned)
            .apply { operatorId?.let { id -> put("scanned_by_operator", tickets.count { it.scannedBy == id }) } })
    }

    private fun typeName(t: Ticket) = ticketTypes.firstOrNull { it.ref == t.typeRef }?.name ?: t.typeRef

    // ---- Helpers ---------------------------------------------------------------------------

    private fun coin(uid: String) = coins.getOrPut(uid.uppercase()) { Coin(uid.uppercase()) }

    private fun sign(data: ByteArray): String = Signature.getInstance("SHA256withECDSA").run {
        initSign(serverKeys.private)
        update(data)
        Base64Compat.encode(sign())
    }

    private fun verify(key: PublicKey, data: ByteArray, signature: String?): Boolean = signature != null && try {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(data)
            verify(Base64Compat.decode(signature))
        }
    } catch (e: Exception) {
        false
    }

    private fun randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun productFrom(p: JSONObject) = Product(
        p.getLong("id"), p.getString("name"), p.getLong("price_cents"), p.getString("kind"), p.optInt("position"),
        p.optInt("color_index"), if (p.isNull("consumption_type")) null else p.getInt("consumption_type"),
        p.str("category"), p.optBoolean("contains_alcohol"),
    )

    private fun ok() = Reply(200, JSONObject().put("status", "ok"))
    private fun error(code: Int, key: String) = Reply(code, JSONObject().put("error", key))

    companion object {
        const val AUTHORIZED = "AUTHORIZED"
        private const val ORGANIZER = "ORGANIZADOR"
        private const val KEY_VERSION = 1
        private const val HOUR_MS = 3_600_000L
        private const val DAY_MS = 24 * HOUR_MS
        /** How long an authorization holds its coin if the terminal neither uploads nor releases it. */
        private const val AUTHORIZATION_MS = 60_000L
        private val EVENT_TYPES = setOf("INITIALIZE", "CREDIT", "DEBIT", "REFUND", "ACTIVATE", "ENTITLE", "READ")
        /** Balance operations each terminal role may ask for, after the profiles of core/TerminalRole. */
        private val ROLE_OPERATIONS = mapOf(
            "BARRA" to setOf("DEBIT"),
            "RECARGA" to setOf("CREDIT", "REFUND"),
            "ORGANIZADOR" to setOf("CREDIT", "DEBIT", "REFUND"),
            "BARRA_TAQUILLA" to setOf("CREDIT", "DEBIT", "REFUND"),
            "DEVOLUCIONES" to setOf("REFUND"),
        )
        private val CLOSURE_AMOUNTS = listOf("topup_cents", "topup_cash_cents", "topup_card_cents", "charge_cents",
            "refund_cents", "refund_cash_cents", "refund_card_cents", "opening_cash_cents", "declared_cash_cents")

        private fun iso(ms: Long, seconds: Boolean = false): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
            Instant.ofEpochMilli(ms).let { if (seconds) it.truncatedTo(ChronoUnit.SECONDS) else it }.atOffset(ZoneOffset.UTC))

        internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
        internal fun JSONObject.long(key: String): Long? = if (isNull(key)) null else optLong(key)
        private fun JSONObject.objects(key: String): List<JSONObject> =
            optJSONArray(key)?.let { a -> (0 until a.length()).map(a::getJSONObject) } ?: emptyList()
        private fun JSONObject.strings(key: String): List<String> =
            optJSONArray(key)?.let { a -> (0 until a.length()).map(a::getString) } ?: emptyList()
    }
}
