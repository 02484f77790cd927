/*
 * File-private wrapper; invoke passes the price string to updateCoinPrice without parsing it here.
 */
package com.drabenia.nfccoin.ui

private class UpdateCoinPriceRef(
    private val viewModel: MainViewModel,
) : Function1<String, Unit> by { price: String ->
    viewModel.updateCoinPrice(price)
}
