package com.drabenia.nfccoin.ui

/**
 * Private to this file; invoking it runs openQuickSale on the viewModel.
 */
private class OpenQuickSaleRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.openQuickSale()
}
