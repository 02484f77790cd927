/*
 * Delegates Function1 to a lambda that forwards each invoked digit to viewModel.appendDigit.
 */
package com.drabenia.nfccoin.ui

internal class AppendDigitRef(
    private val viewModel: MainViewModel,
) : Function1<Int, Unit> by { digit: Int ->
    viewModel.appendDigit(digit)
}
