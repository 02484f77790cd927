package com.drabenia.nfccoin.ui

/**
 * Its own type, so it never equals other goHome callables.
 */
internal class GoHomeRef3(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.goHome()
}
