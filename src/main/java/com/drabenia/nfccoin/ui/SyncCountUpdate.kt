package com.drabenia.nfccoin.ui

class SyncCountUpdate(
    private val viewModel: MainViewModel,
    private val count: Int,
) {
    fun update() {
        // Writes the same count to pendingSyncCount and sync.pending so the two always match.
        viewModel._state.value = viewModel._state.value.copy(
            pendingSyncCount = count,
            sync = viewModel._state.value.sync.copy(pending = count),
        )
    }
}
