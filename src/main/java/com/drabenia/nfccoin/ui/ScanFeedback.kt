package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.ui.components.BannerTone

/**
 * Mensaje de aviso con su tono.
 */
data class ScanFeedback(val message: String, val tone: BannerTone)
