package com.drabenia.nfccoin.ui

/**
 * A distinct class from GoHomeFromTopUpRef, but invoking also calls goHome.
 */
internal class GoHomeFromChargeRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.goHome()
}
