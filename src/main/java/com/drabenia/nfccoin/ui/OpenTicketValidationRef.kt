/*
 * File-private Function0 that calls viewModel.openTicketValidation on each invoke.
 */
package com.drabenia.nfccoin.ui

private class OpenTicketValidationRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.openTicketValidation()
}
