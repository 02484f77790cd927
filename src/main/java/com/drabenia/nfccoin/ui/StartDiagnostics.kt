/*
 * A () -> Unit value that calls startDiagnostics on the held view model.
 */
package com.drabenia.nfccoin.ui

internal class StartDiagnostics(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startDiagnostics()
    }
}
