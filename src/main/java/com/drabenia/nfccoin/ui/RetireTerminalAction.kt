/*
 * Takes this terminal out of its event. It asks the server to retire it, then wipes the local
 * shift, operator, cash desk, provisioning, product and endpoint state. Finally it resets the UI
 * to enrollment and starts server discovery again. Local data is cleared whether or not the server
 * call succeeded.
 */
package com.drabenia.nfccoin.ui

import android.os.Build

import com.drabenia.nfccoin.data.sync.CoinApiClient

class RetireTerminalAction(
    private val client: CoinApiClient?,
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() {
        // A null client, a thrown call or a null result all become DESCONOCIDO.
        val retired = if (client == null) {
            CoinApiClient.RetireResult.DESCONOCIDO
        } else {
            runCatching { client?.retireTerminal() }.getOrNull() ?: CoinApiClient.RetireResult.DESCONOCIDO
        }
        // True only for DESCONOCIDO, and then it selects the message that asks for revocation from
        // the panel.
        val notified = retired == CoinApiClient.RetireResult.DESCONOCIDO
        viewModel.clearStoredShift()
        viewModel.operatorStore.forget()
        viewModel.cashDeskStore.forget()
        viewModel.settings.activeCashDeskId = null
        viewModel.settings.activeCashDeskName = null
        viewModel.provisioningStore.forget()
        viewModel.productRepository.forgetLocal()
        viewModel.endpointRouter.reset()
        // The state is built fresh rather than copied, so only simulator carries over. The name
        // falls back to Build.MODEL when the stored terminal name is blank.
        viewModel._state.value = UiState(
            screen = Screen.ENROLLMENT,
            enrollment = EnrollmentForm(
                serverUrl = viewModel.settings.serverUrl,
                name = viewModel.settings.terminalName.ifBlank { Build.MODEL },
            ),
            edition = viewModel.edition,
            simulator = viewModel._state.value.simulator,
            info =
                if (notified) {
                    "Fuera del evento. No se ha podido avisar al servidor: pide que revoquen este terminal desde el panel cuando se pueda."
                } else {
                    "Fuera del evento. Escanea el cartel del evento o del rol que toque."
                },
        )
        viewModel.discoverServer()
    }
}
