package com.drabenia.nfccoin

import androidx.compose.runtime.Composable
import com.drabenia.nfccoin.ui.AppRoot
import com.drabenia.nfccoin.ui.MainViewModel
import com.drabenia.nfccoin.ui.UiState

/** The activity's whole content: the screen switch of [AppRoot]. */
@Composable
fun MainScreen(activity: MainActivity, viewModel: MainViewModel, state: UiState) {
    AppRoot(state = state, viewModel = viewModel)
}
