/*
 * Wraps the view model's returnToHomeProfile as a plain callback.
 */
package com.drabenia.nfccoin.ui

internal class ReturnToHomeProfile(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.returnToHomeProfile()
    }
}
