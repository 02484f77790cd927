/*
 * Finds a reachable server URL and stores it in the enrollment state along with a connection
 * status. Candidates are probed in order on the IO dispatcher, and the first success wins.
 */
package com.drabenia.nfccoin.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prueba la URL del formulario y el panel por defecto; si ninguna responde, busca el servidor por mDNS. */
class ServerUrlResolver(
    private val form: EnrollmentForm,
    private val viewModel: MainViewModel,
) {
    suspend fun resolve() {
        // distinct drops the default URL when the form already holds it, so no URL is probed
        // twice.
        val candidates = listOf(form.serverUrl, "https://panel.example").distinct()
        var resolved = candidates.firstOrNull { probe(it) }.orEmpty()
        if (resolved.isEmpty()) {
            val discovered = viewModel.discovery.discover()?.baseUrl
            // listOfNotNull skips discovery when it found nothing, leaving only the fixed
            // fallback.
            val fallbackCandidates = listOfNotNull(discovered, "https://event-server.example").distinct()
            resolved = fallbackCandidates.firstOrNull { probe(it) }.orEmpty()
        }

        val reachable = resolved.isNotEmpty()
        // When no candidate answers, the form URL is kept and the status becomes NOT_FOUND.
        val finalUrl = if (reachable) resolved else form.serverUrl
        // Without an enrollment in state, nothing is written.
        val cur = viewModel._state.value.enrollment ?: return
        viewModel._state.value = viewModel._state.value.copy(
            enrollment = cur.copy(
                serverUrl = finalUrl,
                connection = if (reachable) ServerConnection.CONNECTED else ServerConnection.NOT_FOUND,
            ),
        )
    }

    private suspend fun probe(url: String): Boolean {
        // A blank URL, such as an empty form field, fails without a network call.
        if (url.isBlank()) return false
        return withContext(Dispatchers.IO) { ServerProbe(viewModel, url).probe() }
    }
}
