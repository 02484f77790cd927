/*
 * Invoking an instance runs appendSeparator on viewModel through the delegated lambda.
 */
package com.drabenia.nfccoin.ui

internal class AppendSeparatorRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.appendSeparator()
}
