package com.drabenia.nfccoin.core

import java.net.URI
import java.net.URLDecoder

/**
 * El QR de una caja: `instantap://desk?e=<evento>&d=<caja>&t=<token>`. Este parser puro
 * se limita a reconocerlo.
 */
object CashDeskQr {
    /** Los tres parametros de la caja. */
    data class Desk(val eventId: Int, val cashDeskId: Long, val token: String)

    /** Null salvo que sea una URL instantap://desk completa. */
    fun parse(text: String): Desk? {
        /**
         * Unparseable text gives null instead of an exception.
         */
        val uri = runCatching { URI(text.trim()) }.getOrNull() ?: return null
        if (!uri.scheme.equals("instantap", ignoreCase = true)) return null
        if (!uri.host.equals("desk", ignoreCase = true)) return null
        val query = uri.rawQuery ?: return null
        /**
         * The raw query is split before decoding, so an encoded '&' or '=' inside a value does not
         * cut it.
         */
        val params = query.split('&').mapNotNull { part ->
            val cut = part.indexOf('=')
            // Pieces without '=' or with an empty key are dropped. A repeated key keeps its last
            // value.
            if (cut <= 0) null else part.substring(0, cut) to
                    URLDecoder.decode(part.substring(cut + 1), "UTF-8")
        }.toMap()
        val eventId = params["e"]?.toIntOrNull() ?: return null
        /**
         * The desk id must be positive. The event id only has to be an Int.
         */
        val cashDeskId = params["d"]?.toLongOrNull()?.takeIf { it > 0 } ?: return null
        val token = params["t"]?.takeIf(String::isNotBlank) ?: return null
        return Desk(eventId, cashDeskId, token)
    }
}
