package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.LiveData

/**
 * Estado de la operación en vivo: datos recibidos, si son solo locales, error y
 * momento de la última actualización.
 */
data class LiveState(
    val busy: Boolean = false,
    val data: LiveData? = null,
    val localOnly: Boolean = false,
    val error: String? = null,
    val updatedAtMs: Long = 0,
)
