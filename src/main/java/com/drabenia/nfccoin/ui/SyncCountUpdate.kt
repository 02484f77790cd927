package com.drabenia.nfccoin.ui

class SyncCountUpdate(
    private val viewModel: MainViewModel,
    private val count: Int,
) {
    fun update() {
        // Writes the same count to pendingEvents and sync.unsyncedEvents so the two always match.
        viewModel._state.value = viewModel._state.value.copy(
            pendingEvents = count,
            sync = viewModel._state.value.sync.copy(unsyncedEvents = count),
        )
    }
}
