package com.drabenia.nfccoin.ui

/**
 * Returns nothing and checks nothing; each call goes straight to the view model.
 */
internal class AppRootGoHome116(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goHome()
    }
}
