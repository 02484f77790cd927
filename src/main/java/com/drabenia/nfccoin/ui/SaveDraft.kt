/*
 * Each invocation forwards, with no arguments, to MainViewModel.saveDraft.
 */
package com.drabenia.nfccoin.ui

internal class SaveDraft(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.saveDraft()
    }
}
