/*
 * Invoking it runs viewModel.goHome through a lambda that captures viewModel at construction.
 */
package com.drabenia.nfccoin.ui

internal class GoHomeFromTopUpRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.goHome()
}
