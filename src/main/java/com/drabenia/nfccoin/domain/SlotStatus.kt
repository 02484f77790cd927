package com.drabenia.nfccoin.domain

import com.drabenia.nfccoin.core.CoinState
import com.drabenia.nfccoin.core.SlotId

/** Estado de una ranura tras leerla (descifrada). */
data class SlotStatus(
    val slot: SlotId,
    val raw: ByteArray,
    val state: CoinState?,            // null si inválida (AES-GCM no verificó) o vacía
) {
    val isValid: Boolean get() = state != null
    /**
     * An empty raw array counts as blank, since all() on no elements is true.
     */
    val isBlank: Boolean get() = raw.all { it == 0.toByte() }
    val counterOrNull: Long? get() = state?.counterLong

    fun describe(): String {
        val s = state
        return when {
            s != null -> "VALIDO (counter=${s.counterLong})"
            // Checked after state, so a slot that decrypts is reported valid even if its bytes are
            // zero.
            raw.all { it == 0.toByte() } -> "VACIO"
            else -> "INVALIDO (AES-GCM no verifica)"
        }
    }

    // Igualdad por identidad: los arrays no se comparan por contenido.
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
