/*
 * A second file-private wrapper whose invoke also calls viewModel.openTicketValidation.
 */
package com.drabenia.nfccoin.ui

private class OpenTicketValidationRef2(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.openTicketValidation()
}
