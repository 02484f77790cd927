/*
 * Invoking this delegated Function0 runs openCharge on the viewModel it holds.
 */
package com.drabenia.nfccoin.ui

internal class OpenChargeRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.openCharge()
}
