/*
 * Holds one coin's values for the UI as a plain data class, with deactivated defaulting to false
 * and entitlements to null.
 */
package com.drabenia.nfccoin.ui

data class CoinDisplay(
    val uidHex: String,
    val coinIdText: String,
    val balanceCents: Long,
    val counter: Long,
    val statusText: String,
    val isValid: Boolean,
    val eventId: Int,
    val slotAStatus: String,
    val slotBStatus: String,
    val activeSlot: String,
    val deactivated: Boolean = false,
    val entitlements: String? = null
)
