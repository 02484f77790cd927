/*
 * Delegated Function0 whose invoke runs viewModel.submitEnrollment.
 */
package com.drabenia.nfccoin.ui

internal class SubmitEnrollmentRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.submitEnrollment()
}
