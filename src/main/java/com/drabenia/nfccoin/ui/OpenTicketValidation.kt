/*
 * Lets callers reach MainViewModel.openTicketValidation through an ordinary no-argument callback.
 */
package com.drabenia.nfccoin.ui

internal class OpenTicketValidation(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openTicketValidation()
    }
}
