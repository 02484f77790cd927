/*
 * File-private wrapper whose invoke calls viewModel.openEnrollment.
 */
package com.drabenia.nfccoin.ui

private class OpenEnrollmentRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.openEnrollment()
}
