package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.AccesoStats

/** Detalle de accesos de un operario. */
data class AccesoDetailState(
    val operatorId: Long = 0,
    val operatorName: String = "",
    val stats: AccesoStats? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
