/*
 * Calls the same goHome method as GoHome, under a separate type.
 */
package com.drabenia.nfccoin.ui

internal class GoHomeAfterInitialize(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goHome()
    }
}
