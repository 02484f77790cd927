package com.drabenia.nfccoin.data

/**
 * Always returns null, whatever uidHex is, including when it is null.
 */
internal suspend fun noPendingRecharge(uidHex: String?): Nothing? = null
