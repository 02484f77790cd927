/*
 * Invoking this Function0 calls confirmQuickSale and adds no logic of its own.
 */
package com.drabenia.nfccoin.ui

internal class ConfirmQuickSaleRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.confirmQuickSale()
}
