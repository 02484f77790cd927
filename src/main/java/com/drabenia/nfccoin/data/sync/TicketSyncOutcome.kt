/*
 * Pairs a client scan id with its result string; only an exact "ERROR" result counts as retryable.
 */
package com.drabenia.nfccoin.data.sync

data class TicketSyncOutcome(val clientScanId: String, val result: String) { val retryable: Boolean get() = result == "ERROR" }
