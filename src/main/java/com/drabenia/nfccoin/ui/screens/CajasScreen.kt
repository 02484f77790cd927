/*
 * Shows the operators registered for the current profile, each with an open or closed badge, and
 * passes row taps, the totals button and the back button to the caller's callbacks. Data flows one
 * way: the screen only reads state.cajas and never changes it. Refreshing is requested through
 * onRefresh on a timer, and new rows arrive only through a new UiState. The body shows a spinner
 * on first load, a message when there are no rows, and otherwise a keyed lazy list.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.data.sync.Caja
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton
import kotlinx.coroutines.delay

/**
 * Pantalla «Cajas» (o «Barras» segun el profile): lista de quien esta dado de alta
 * con su estado ABIERTA / CERRADA, navegacion a sus totales y auto-refresco de la lista.
 */
@Composable
fun CajasScreen(
    state: UiState,
    onVer: (Long) -> Unit,
    onVerTodas: () -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When state.cajas is null, nothing is composed and no refresh loop starts, so the screen
    // stays blank until the state supplies a cajas value.
    val cajas = state.cajas ?: return
    // Auto-refresco cada 3 s de la lista mientras la pantalla esta compuesta; se
    // reinicia si cambia el profile.
    val profile = cajas.profile
    LaunchedEffect(profile) {
        // The loop ends only when the effect is cancelled. The first refresh comes after a 3 s
        // wait, not at once.
        while (true) {
            delay(3_000)
            onRefresh()
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only Profile.BARRA gives "BARRAS"; every other profile shows "CAJAS".
        Text(
            text = if (cajas.profile == Profile.BARRA) "BARRAS" else "CAJAS",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
        )
        SecondaryButton(
            "VER TOTALES",
            onVerTodas,
            Modifier.padding(bottom = 12.dp),
        )
        // weight(1f) gives this area all the height left after the header and bottom actions. With
        // no rows the content is centred vertically; otherwise it sits at the top.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(
                8.dp,
                if (cajas.rows.isEmpty()) Alignment.CenterVertically else Alignment.Top,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when {
                // The spinner shows only while busy with no rows. A refresh with rows already
                // present keeps the old list visible instead of replacing it with the indicator.
                cajas.busy && cajas.rows.isEmpty() -> BusyIndicator("Consultando quien tiene turno...")
                cajas.rows.isEmpty() -> Text(
                    "No hay nadie de ${cajas.profile.label.lowercase()} dado de alta.",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(vertical = 30.dp),
                )
                else -> LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by operatorId ties each row's remembered lambda and position to the
                    // same operator across refreshes. LazyColumn rejects duplicate keys, so
                    // operatorIds must be unique.
                    items(cajas.rows, key = { it.operatorId }) { caja ->
                        // remember por fila: el lambda solo cambia si cambian onVer o la Caja.
                        val onRow = remember(onVer, caja) { { onVer(caja.operatorId) } }
                        CajaRow(caja = caja, onClick = onRow)
                    }
                }
            }
        }
        // The error banner is placed below the list even when rows exist, so old rows and an error
        // can show together.
        cajas.error?.let { MessageBanner(text = it, isError = true) }
        BottomActions {
            SecondaryButton("VOLVER", onBack)
        }
    }
}

/**
 * A single row: the operator's name as title, and a badge whose text and active flag both come
 * from caja.abierta. For example, abierta = true gives "ABIERTA" with active set.
 */
@Composable
private fun CajaRow(caja: Caja, onClick: () -> Unit) {
    OrgListItem(title = caja.name, onClick = onClick) {
        OrgBadge(
            text = if (caja.abierta) "ABIERTA" else "CERRADA",
            active = caja.abierta,
        )
    }
}
