package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.AccesoStats
import com.drabenia.nfccoin.data.sync.Caja

/** Estado del módulo Accesos: listado de cajas + stats. */
data class AccesoState(
    val rows: List<Caja> = emptyList(),
    val stats: AccesoStats? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
