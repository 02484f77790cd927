/*
 * Wraps viewModel.clearAmount as a Function0, so invoking the object runs that call.
 */
package com.drabenia.nfccoin.ui

internal class ClearAmountRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.clearAmount()
}
