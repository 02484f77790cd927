/*
 * Each invocation calls openCoinHistory on the held view model reference.
 */
package com.drabenia.nfccoin.ui

internal class OpenCoinHistory(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openCoinHistory()
    }
}
