/*
 * Function0 whose invocation calls openPrinterSetup on the captured viewModel.
 */
package com.drabenia.nfccoin.ui

internal class OpenPrinterSetupRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.openPrinterSetup()
}
