package com.drabenia.nfccoin.ui

/**
 * A distinct class from GoHomeRef, but invoking also calls goHome.
 */
internal class GoHomeRef2(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.goHome()
}
