package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.db.TransactionEntity
import com.drabenia.nfccoin.data.sync.RemoteCoinEvent

/**
 * State for the per-coin history screen: the locally stored transactions plus,
 * when loaded, the remote history.
 */
data class CoinHistoryState(
    val uidHex: String,
    val coinIdText: String,
    val local: List<TransactionEntity> = emptyList(),
    val remote: List<RemoteCoinEvent>? = null,
    val busy: Boolean = false,
    val error: String? = null
)
