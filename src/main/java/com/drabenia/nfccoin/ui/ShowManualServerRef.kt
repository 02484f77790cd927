/*
 * Each invocation calls showManualServer on the viewModel captured at construction.
 */
package com.drabenia.nfccoin.ui

internal class ShowManualServerRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.showManualServer()
}
