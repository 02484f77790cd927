/*
 * File-private Function0 wrapper, so only code in this file can use it; invoking it calls
 * viewModel.goHome.
 */
package com.drabenia.nfccoin.ui

private class GoHomeRef4(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.goHome()
}
