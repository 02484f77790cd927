package com.drabenia.nfccoin.domain

import com.drabenia.nfccoin.core.CoinEntitlements
import com.drabenia.nfccoin.core.Hex
import com.drabenia.nfccoin.core.SlotId

/** Resultado de una operación sobre la moneda, todo en céntimos enteros. */
data class OperationResult(
    val uid: ByteArray,
    val coinId: Long,
    val eventId: Int,
    val type: OperationType,
    val amountCents: Long,
    val previousBalanceCents: Long,
    val newBalanceCents: Long,
    val counter: Long,
    val slotWritten: SlotId?,
    val timestamp: Long,
    val reissueOfUid: String? = null,
    /** Comisión de la moneda (céntimos enteros). */
    val coinFeeCents: Long = 0,
    val previousFlags: Long = 0,
    val newFlags: Long = 0,
    val consumptionsUsed: IntArray? = null,
) {
    val uidHex: String get() = Hex.encode(uid)
    /**
     * toUInt keeps only the low 32 bits of the Long, so flags 0x1_0000_0001 become 1.
     */
    val previousEntitlements: CoinEntitlements get() = CoinEntitlements(previousFlags.toUInt())
    val newEntitlements: CoinEntitlements get() = CoinEntitlements(newFlags.toUInt())

    // Igualdad por identidad: los arrays no se comparan por contenido.
    override fun equals(other: Any?): Boolean = this === other

    /**
     * Identity-based to match equals, so two results with identical fields stay distinct as set or
     * map keys.
     */
    override fun hashCode(): Int = System.identityHashCode(this)
}
