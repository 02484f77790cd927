package com.drabenia.nfccoin.ui

import kotlinx.coroutines.yield

/** Cede el hilo antes de refrescar los LiveData. */
suspend fun refreshAfterYield(viewModel: MainViewModel) {
    // Lets other queued coroutines on this dispatcher run before the refresh.
    yield()
    viewModel.refreshLiveData()
}
