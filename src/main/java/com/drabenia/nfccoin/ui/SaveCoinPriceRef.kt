/*
 * File-private wrapper; invoking it calls viewModel.saveCoinPrice with no arguments.
 */
package com.drabenia.nfccoin.ui

private class SaveCoinPriceRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.saveCoinPrice()
}
