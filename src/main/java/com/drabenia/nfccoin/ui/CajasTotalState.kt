package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.data.sync.CajaLiveData

/** Total de las cajas. */
data class CajasTotalState(
    val profile: Profile,
    val data: CajaLiveData? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
