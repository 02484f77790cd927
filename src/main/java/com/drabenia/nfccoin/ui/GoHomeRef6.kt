/*
 * Visible only inside this file; each invoke call runs viewModel.goHome.
 */
package com.drabenia.nfccoin.ui

private class GoHomeRef6(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.goHome()
}
