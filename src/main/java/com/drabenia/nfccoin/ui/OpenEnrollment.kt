/*
 * Wraps the view model's openEnrollment as a plain () -> Unit callback.
 */
package com.drabenia.nfccoin.ui

internal class OpenEnrollment(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openEnrollment()
    }
}
