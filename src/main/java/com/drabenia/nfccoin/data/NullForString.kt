package com.drabenia.nfccoin.data

/**
 * Always returns null, whatever voucherId is, including when it is null.
 */
internal suspend fun nullForString(voucherId: String?): Nothing? = null
