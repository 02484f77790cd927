/*
 * Invoking it calls dismissSimulatedReceipt on the viewModel captured from the constructor.
 */
package com.drabenia.nfccoin.ui

internal class DismissSimulatedReceiptRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.dismissSimulatedReceipt()
}
