package com.drabenia.nfccoin.data

/**
 * Does nothing with either id; completes with Unit for any input.
 */
internal suspend fun ignoreStringPair(transactionId: String, uid: String) = Unit
