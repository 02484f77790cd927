package com.drabenia.nfccoin.ui

/**
 * The delegated lambda calls showEnrollmentForm on the captured viewModel.
 */
private class ShowEnrollmentFormRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.showEnrollmentForm()
}
