package com.drabenia.nfccoin.ui.components

/**
 * Durum bandı tonu.
 */
enum class BannerTone { NEUTRAL, SUCCESS, WARNING, ERROR, OFFLINE }
