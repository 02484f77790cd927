package com.drabenia.nfccoin.domain

// Callback that ignores its arguments and does nothing.
internal suspend fun noOpCallback(value: String, first: Long, second: Long) {
}
