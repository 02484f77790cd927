/*
 * Passes the Long id given to invoke unchanged to viewModel.removeProduct.
 */
package com.drabenia.nfccoin.ui

internal class RemoveProductRef(
    private val viewModel: MainViewModel,
) : Function1<Long, Unit> by { id: Long ->
    viewModel.removeProduct(id)
}
