package com.drabenia.nfccoin.ui

/**
 * Equality is by identity: two instances never compare equal.
 */
private class GoHomeRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.goHome()
}
