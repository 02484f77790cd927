/*
 * Delegated Function0 that calls deleteDigit on the captured viewModel each time it is invoked.
 */
package com.drabenia.nfccoin.ui

internal class DeleteDigitRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.deleteDigit()
}
