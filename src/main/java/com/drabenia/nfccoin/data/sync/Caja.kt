package com.drabenia.nfccoin.data.sync

/** Caja de un operador y si está abierta. */
data class Caja(val operatorId: Long, val name: String, val abierta: Boolean)
