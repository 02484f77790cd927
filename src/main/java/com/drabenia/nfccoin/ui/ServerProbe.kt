/*
 * Returns true only when health() returns true; a null client or a thrown failure gives false.
 */
package com.drabenia.nfccoin.ui

class ServerProbe(
    private val viewModel: MainViewModel,
    private val url: String,
) {
    fun probe(): Boolean = runCatching {
        viewModel.apiClientFor(url)?.health() == true
    }.getOrDefault(false)
}
