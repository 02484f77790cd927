/*
 * Delegated Function0 whose every invocation triggers viewModel.refreshProductCatalog.
 */
package com.drabenia.nfccoin.ui

internal class RefreshProductCatalogRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.refreshProductCatalog()
}
