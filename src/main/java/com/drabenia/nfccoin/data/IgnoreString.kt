package com.drabenia.nfccoin.data

/**
 * Does nothing with method, null or not; completes with Unit.
 */
internal suspend fun ignoreString(method: String?) = Unit
