/*
 * Holds one read of a coin: its uid, header, both slot statuses, the active slot and the decoded
 * state, if any. The derived getters read from that state and fall back to zero when it is null.
 */
package com.drabenia.nfccoin.domain

import com.drabenia.nfccoin.core.CoinHeader
import com.drabenia.nfccoin.core.CoinState
import com.drabenia.nfccoin.core.Hex
import com.drabenia.nfccoin.core.SlotId

data class CoinSnapshot(
    val uid: ByteArray,
    val header: CoinHeader,
    val slotA: SlotStatus,
    val slotB: SlotStatus,
    val activeSlot: SlotId?,
    val state: CoinState?,
    val headerNeedsRewrite: Boolean = false
) {
    val uidHex: String get() = Hex.encode(uid)
    /**
     * A snapshot counts as valid only when some state was decoded.
     */
    val isValid: Boolean get() = state != null
    val balanceCents: Long get() = state?.balanceCentsLong ?: 0L
    val counter: Long get() = state?.counterLong ?: 0L
    val coinId: Long get() = state?.coinIdLong ?: 0L
    val eventId: Int get() = state?.eventIdInt ?: 0

    /**
     * New writes go to the slot that is not active, for example B when A is active, and to A when
     * neither slot is active.
     */
    val targetSlot: SlotId get() = activeSlot?.other() ?: SlotId.A

    // Snapshots compare by identity.
    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = System.identityHashCode(this)
}
