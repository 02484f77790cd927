package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.data.sync.Caja

/** Lista de cajas, sin totales. */
data class CajasState(
    val profile: Profile,
    val rows: List<Caja> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
)
