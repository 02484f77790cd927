/*
 * Renders the status footer from MainViewModel's state flow. The first line joins the identity
 * labels that are present. A scrollable row of EstadoPill badges shows demo mode, NFC, the active
 * server and sync. When the simulator is enabled, one button per simulated coin sends that coin's
 * index to simulateTap.
 */
package com.drabenia.nfccoin.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drabenia.nfccoin.data.sync.ActiveEndpoint
import com.drabenia.nfccoin.ui.components.EstadoPill

/**
 * Pie de estado bajo cualquier pantalla: terminal, evento, perfil y operadora; NFC, servidor,
 * sincronización y modo demo; y, con el simulador activo, sus monedas para tocarlas.
 *
 * It takes the activity's [MainViewModel], which MainActivity has already created.
 */
@Composable
fun FooterBar() {
    val viewModel: MainViewModel = viewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // footer does not update in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Surface(color = MaterialTheme.colorScheme.surfaceContainer, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // listOfNotNull drops absent parts. A blank terminal label turns into null and
            // disappears, while a blank event name shows "Sin evento". A terminal "T-01" with a
            // blank event and the other parts null reads "T-01 · Sin evento".
            val quien = listOfNotNull(
                state.terminalLabel.ifBlank { null },
                state.eventName.ifBlank { "Sin evento" },
                state.activeProfile?.label,
                state.operator?.name,
                state.cashDeskName,
            ).joinToString(" · ")
            // maxLines = 1 keeps the footer to one line, so a long identity line is cut off.
            Text(quien, style = MaterialTheme.typography.labelMedium, maxLines = 1)
            // Horizontal scroll lets the pills run past the screen width instead of wrapping.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (state.demoMode) EstadoPill(true, labelAbierta = "DEMO")
                // Open only when NFC is both present and switched on. The closed label tells a
                // device with NFC turned off apart from one without NFC.
                EstadoPill(
                    state.nfcSupported && state.nfcEnabled,
                    labelAbierta = "NFC",
                    labelCerrada = if (state.nfcSupported) "NFC APAGADO" else "SIN NFC",
                )
                // Any active endpoint other than NONE counts as connected. CLOUD shows "NUBE", and
                // every other endpoint shows "SERVIDOR".
                EstadoPill(
                    state.infrastructure.active != ActiveEndpoint.NONE,
                    labelAbierta = if (state.infrastructure.active == ActiveEndpoint.CLOUD) "NUBE" else "SERVIDOR",
                    labelCerrada = "SIN SERVIDOR",
                )
                // The level is computed with the clock read during composition. Nothing here
                // recomposes as time passes, so a time-based change in the level shows only on the
                // next state change.
                val sync = state.sync.level(System.currentTimeMillis())
                EstadoPill(
                    sync == SyncState.Level.OK,
                    labelAbierta = "SINCRONIZADO",
                    labelCerrada = when (sync) {
                        SyncState.Level.NONE -> "SIN ALTA"
                        SyncState.Level.BAD -> "ERROR DE ENVÍO"
                        else -> "${state.pendingSyncCount} PENDIENTES"
                    },
                )
            }
            // Each coin button gets weight(1f), so the coins share the footer width equally.
            if (state.simulator.enabled) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    state.simulator.coins.forEach { coin ->
                        OutlinedButton(
                            onClick = { viewModel.simulateTap(coin.index) },
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(4.dp),
                        ) { Text(coin.label, style = MaterialTheme.typography.labelMedium, maxLines = 1) }
                    }
                }
            }
        }
    }
}
