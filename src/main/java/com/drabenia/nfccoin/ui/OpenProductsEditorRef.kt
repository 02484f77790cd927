/*
 * Invoking it calls openProductsEditor; the delegate lambda captures viewModel.
 */
package com.drabenia.nfccoin.ui

internal class OpenProductsEditorRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.openProductsEditor()
}
