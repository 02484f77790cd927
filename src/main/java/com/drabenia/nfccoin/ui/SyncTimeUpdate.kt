package com.drabenia.nfccoin.ui

class SyncTimeUpdate(
    private val viewModel: MainViewModel,
    private val oldestPendingAtMs: Long?,
) {
    fun update() {
        // Replaces only oldestPendingAtMs, which may be null, and keeps the other sync fields.
        viewModel._state.value = viewModel._state.value.copy(
            sync = viewModel._state.value.sync.copy(oldestPendingAtMs = oldestPendingAtMs),
        )
    }
}
