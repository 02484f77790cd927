package com.drabenia.nfccoin.ui

/**
 * Callable as a no-argument callback; each call forwards to viewModel.startReissueCapture.
 */
internal class StartReissueCaptureRef(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.startReissueCapture()
    }
}
