/*
 * A callable object whose every invocation calls viewModel.clearAll directly.
 */
package com.drabenia.nfccoin.ui

internal class ClearAllRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.clearAll()
}
