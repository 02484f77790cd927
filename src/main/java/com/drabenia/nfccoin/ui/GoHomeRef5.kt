/*
 * Private to this file, so only code here can use it; invoke calls viewModel.goHome.
 */
package com.drabenia.nfccoin.ui

private class GoHomeRef5(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.goHome()
}
