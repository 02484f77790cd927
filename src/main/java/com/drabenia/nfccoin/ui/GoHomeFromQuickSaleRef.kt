/*
 * A separate class from the other go-home wrappers, but invoking it also calls viewModel.goHome.
 */
package com.drabenia.nfccoin.ui

internal class GoHomeFromQuickSaleRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.goHome()
}
