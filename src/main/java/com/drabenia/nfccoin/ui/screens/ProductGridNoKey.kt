package com.drabenia.nfccoin.ui.screens

/**
 * Returns null for any input, so no item gets a key.
 */
object ProductGridNoKey : Function1<Any?, Nothing?> {
    override operator fun invoke(p1: Any?): Nothing? {
        return null
    }
}
