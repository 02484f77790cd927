/*
 * One event's versioned, signed UID list with generation and expiry timestamps.
 */
package com.drabenia.nfccoin.data.sync

data class WatchlistPayload(val eventId: Int, val version: Long, val generatedAtMs: Long, val expiresAtMs: Long, val uids: List<String>, val signature: String)
