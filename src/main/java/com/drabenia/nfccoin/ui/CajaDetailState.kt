package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.CajaLiveData

/** Detalle de una caja. */
data class CajaDetailState(
    val operatorId: Long = 0,
    val data: CajaLiveData? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
