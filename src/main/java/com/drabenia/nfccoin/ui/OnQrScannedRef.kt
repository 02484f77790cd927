/*
 * Passes each scanned code string unchanged to viewModel.onQrScanned when invoked.
 */
package com.drabenia.nfccoin.ui

internal class OnQrScannedRef(
    private val viewModel: MainViewModel,
) : Function1<String, Unit> by { code: String ->
    viewModel.onQrScanned(code)
}
