package com.drabenia.nfccoin.ui

/**
 * Aviso para un coin de otro evento.
 */
data class ForeignCoinWarning(val coinEventId: Int, val reason: String)
