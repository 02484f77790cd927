/*
 * Holds one event's signed, versioned ticket list; the format defaults to 1.
 */
package com.drabenia.nfccoin.data.sync

data class TicketSnapshotPayload(
    val eventId: Int,
    val version: Long,
    val generatedAtMs: Long,
    val reentry: Boolean,
    val tickets: List<TicketSnapshotStore.TicketRow>,
    val signature: String,
    val format: Int = 1
)
