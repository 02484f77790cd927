package com.drabenia.nfccoin.data.sync

/** Estado de la moneda según el backend. */
data class RemoteCoin(
    val uid: String,
    val coinId: Long?,
    val lastCounter: Long,
    val lastBalanceCents: Long,
    val status: String,
    val statusReason: String?,
    val topupCashCents: Long = 0,
    val topupCardCents: Long = 0,
    val topupOnlineCents: Long = 0,
    val topupUnknownCents: Long = 0,
)
