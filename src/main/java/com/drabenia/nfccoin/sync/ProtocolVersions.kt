/*
 * Lists the protocol version tag for each sync area in a fixed insertion order, and header joins
 * those tags into one comma-separated string.
 */
package com.drabenia.nfccoin.sync

object ProtocolVersions {
    fun current(): Map<String, String> = linkedMapOf(
        ("evt" to "COINEVT9"),
        ("shift" to "COINSHIFT7"),
        ("prov" to "COINPROV6"),
        ("ops" to "COINOPS2"),
        ("wl" to "COINWL1"),
        ("prod" to "COINPROD1"),
        ("vale" to "COINVALE1"),
        ("desk" to "COINDESK1")
    )

    fun header(): String = current().values.joinToString(",")
}
