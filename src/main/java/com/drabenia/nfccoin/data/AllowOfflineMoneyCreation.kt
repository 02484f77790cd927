package com.drabenia.nfccoin.data

/**
 * Does nothing with uidHex, null or not; completes with Unit.
 */
internal suspend fun allowOfflineMoneyCreation(uidHex: String?) = Unit
