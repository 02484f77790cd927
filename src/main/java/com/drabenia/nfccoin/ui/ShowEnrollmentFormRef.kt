/*
 * Invoking this Function0 calls viewModel.showEnrollmentForm through the delegated lambda.
 */
package com.drabenia.nfccoin.ui

internal class ShowEnrollmentFormRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.showEnrollmentForm()
}
