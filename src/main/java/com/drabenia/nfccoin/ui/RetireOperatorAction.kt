/*
 * Retires one operator on the server and then shows the outcome in the view model's state. A
 * server error clears busy and the pending operatorToRetire, shows the text and stops. On success
 * the operator list is fetched again into operatorStore before refreshOperators runs, and an info
 * message names the retired persona.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.CoinApiClient
import com.drabenia.nfccoin.data.sync.Operator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RetireOperatorAction(
    private val client: CoinApiClient,
    private val id: Long,
    private val viewModel: MainViewModel,
    private val persona: Operator,
) {
    suspend operator fun invoke() {
        // A non-null result is the server's error text
        val result = client.retireOperator(id)
        if (result != null) {
            viewModel._state.value = viewModel._state.value.copy(
                busy = false,
                operatorToRetire = null,
                error = result,
            )
            return
        }
        // A failed fetch is swallowed, so operatorStore keeps its earlier list and
        // refreshOperators still runs.
        withContext(Dispatchers.IO) {
            runCatching { client.fetchOperators() }.getOrNull()?.let { viewModel.operatorStore.store(it) }
        }
        viewModel.refreshOperators()
        viewModel._state.value = viewModel._state.value.copy(
            busy = false,
            operatorToRetire = null,
            info = "${persona.name} ya no puede abrir turno. " +
                "Los terminales que sigan encendidos dejaran de aceptar su clave en cuanto sincronicen.",
        )
    }
}
