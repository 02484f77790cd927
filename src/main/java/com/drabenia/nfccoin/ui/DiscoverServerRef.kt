/*
 * Each invocation calls viewModel.discoverServer through the class-delegated lambda.
 */
package com.drabenia.nfccoin.ui

internal class DiscoverServerRef(
    private val viewModel: MainViewModel,
) : Function0<Unit> by {
    viewModel.discoverServer()
}
