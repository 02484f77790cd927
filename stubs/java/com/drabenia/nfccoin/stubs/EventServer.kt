/*
 * Stand-in for the event server that the app's data/sync/CoinApiClient talks to; the real one
 * can't be had here. It serves only the endpoints the client calls, under /api/v1/, on a loopback
 * port, on the JDK's com.sun.net.httpserver, with the state and work of EventState.kt.
 *
 * Start it by hand (see the README): mvn -B -q test-compile exec:java -Dexec.args="--port 8787"
 * [--seed FILE]. Tests start it in-process: val server = EventServer().start(0); the app is then
 * pointed at server.baseUrl through its settings; server.stop() at the end.
 */
package com.drabenia.nfccoin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EventServer(seed: JSONObject = defaultSeed()) {

    /** The event's state, for what a test needs beyond HTTP (e.g. the organiser's revokeTerminal). */
    val state = EventState(seed)
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The port it listens on, once started. */
    val port: Int get() = http?.address?.port ?: error("not started")

    /** What the app's server-URL setting takes. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Starts listening on 127.0.0.1:[port]; 0 picks a free port. */
    fun start(port: Int = 0): EventServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        executor = Executors.newFixedThreadPool(4).also { server.executor = it }
        server.createContext("/api/") { exchange -> try { respond(exchange) } finally { exchange.close() } }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
    }

    private fun respond(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
            route(ex, if (ex.requestMethod == "POST") JSONObject(body) else JSONObject())
        } catch (e: JSONException) {
            Reply(400, JSONObject().put("error", "bad_json"))
        } catch (e: RuntimeException) {
            Reply(500, JSONObject().put("error", e.toString()))
        }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange, body: JSONObject): Reply {
        val path = ex.requestURI.path.removePrefix("/api/")
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val s = state
        synchronized(s) {
            val call = "${ex.requestMethod} $path"
            if (call == "GET v1/health") return Reply(200, JSONObject().put("status", "ok"))
            if (call == "POST v1/terminals/enroll") {
                return s.enroll(body, ex.requestHeaders.getFirst("X-Coin-Protocol"), ex.remoteAddress.address.hostAddress)
            }
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val t = s.terminalFor(bearer) ?: return Reply(401, JSONObject().put("error", "unauthorized"))
            if (t.revoked) return Reply(403, JSONObject().put("error", "terminal_revoked"))
            val id = { p: String -> Regex(p).matchEntire(call)?.groupValues?.get(1) }
            return when {
                call == "GET v1/provisioning" -> s.provisioning(t)
                call == "POST v1/terminals/retire" -> s.retireTerminal(t)
                call == "GET v1/operators" -> s.operators()
                call == "GET v1/cash-desks" -> s.cashDesks()
                call == "GET v1/watchlist" -> s.watchlist()
                call == "GET v1/products" -> s.products(query["format"]?.toIntOrNull() ?: 1)
                call == "POST v1/products" -> s.uploadProducts(t, body)
                call == "GET v1/access-config" -> s.accessConfig()
                call == "GET v1/tickets/snapshot" -> s.ticketSnapshot()
                call == "POST v1/events" -> s.uploadEvents(t, body)
                call == "POST v1/authorize" -> s.authorize(t, body)
                call == "POST v1/authorize/release" -> s.releaseAuthorization(body)
                call == "POST v1/vouchers/claim" -> s.claimVoucher(body)
                call == "POST v1/coin-price" -> s.publishCoinPrice(t, body)
                call == "POST v1/direct-sales" -> s.uploadDirectSale(t, body)
                call == "POST v1/shifts" -> s.uploadShift(t, body)
                call == "POST v1/operators/active" -> s.reportActiveOperator(t, body)
                call == "GET v1/live" -> query["operator_id"]?.toLongOrNull()?.let(s::operatorLive)
                    ?: query["role"]?.let(s::roleLive) ?: s.live()
                call == "GET v1/operators/live" -> s.cajas(query["role"].orEmpty())
                call == "GET v1/tickets/stats" -> s.ticketStats(query["operator_id"]?.toLongOrNull())
                call == "POST v1/tickets/validate" -> s.validateTicket(body)
                call == "POST v1/tickets/sync" -> s.syncTicketScans(body)
                id("GET v1/cash-desks/(\\d+)/status") != null -> s.cashDeskStatus(t, id("GET v1/cash-desks/(\\d+)/status")!!.toLong())
                id("POST v1/operators/(\\d+)/retire") != null -> s.retireOperator(t, id("POST v1/operators/(\\d+)/retire")!!.toLong())
                id("GET v1/coins/(\\w+)/history") != null -> s.coinHistory(id("GET v1/coins/(\\w+)/history")!!)
                id("POST v1/coins/(\\w+)/reissue") != null -> s.reissue(id("POST v1/coins/(\\w+)/reissue")!!, body)
                id("GET v1/coins/(\\w+)") != null -> s.coinState(id("GET v1/coins/(\\w+)")!!)
                else -> Reply(404, JSONObject().put("error", "not_found"))
            }
        }
    }

    companion object {
        /** The seed in stubs/resources, on the test class path. */
        fun defaultSeed(): JSONObject = JSONObject(
            EventServer::class.java.getResource("/event-server-seed.json")!!.readText()
        )

        /** Usage: EventServer [--port N (default 8787)] [--seed FILE]. Runs until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val flag = { name: String -> args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) } }
            val seed = flag("--seed")?.let { JSONObject(File(it).readText()) } ?: defaultSeed()
            val server = EventServer(seed).start(flag("--port")?.toInt() ?: 8787)
            println("Event server stand-in listening on ${server.baseUrl}/api/v1/ (Ctrl-C stops it)")
            CountDownLatch(1).await()
        }
    }
}
