package com.drabenia.nfccoin.ui

/**
 * Invoking it runs openQuickSale on the viewModel.
 */
internal class OpenQuickSaleRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.openQuickSale()
}
