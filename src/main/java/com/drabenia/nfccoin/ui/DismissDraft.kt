/*
 * Wraps dismissDraft on the shared view model as a plain callback.
 */
package com.drabenia.nfccoin.ui

internal class DismissDraft(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissDraft()
    }
}
