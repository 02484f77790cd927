/*
 * Shows one operator's access details from the shared UiState and calls onRefresh every three
 * seconds while the screen is composed. The middle area picks between a loading indicator, an
 * error banner, or the operator's scanned count plus a stats row, based on whether stats exist and
 * a request is busy. A back button sits at the bottom.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton
import kotlinx.coroutines.delay

@Composable
fun AccesoDetailScreen(
    state: UiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no detail loaded, nothing is composed, including the polling effect, so the screen
    // stays blank.
    val detail = state.accesoDetail ?: return

    // Auto-refresh cada 3 s de las entradas validadas por este portero. El efecto
    // se reinicia si cambia el operatorId, y la corutina muere al salir de la
    // pantalla (se cancela el LaunchedEffect).
    LaunchedEffect(detail.operatorId) {
        while (true) {
            // The wait comes before the call, so the first refresh happens three seconds after
            // entry rather than immediately.
            delay(3_000)
            onRefresh()
        }
    }

    val stats = detail.stats

    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "PORTERO ${detail.operatorName.uppercase()}",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        )

        // weight(1f) makes this column fill the leftover height, which keeps BottomActions at the
        // bottom.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp, if (stats == null) Alignment.CenterVertically else Alignment.Top),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (stats == null && detail.busy) {
                BusyIndicator("Consultando...")
            } else if (stats == null) {
                detail.error?.let { MessageBanner(text = it, isError = true) }
            } else {
                OrgCifra(
                    etiqueta = "ENTRADAS VALIDADAS POR EL",
                    valor = stats.scannedByOperator?.toString() ?: "—",
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                AccesoStatsRow(stats)
            }
            // Once stats exist, a refresh adds an indicator below them instead of replacing them.
            if (detail.busy && stats != null) BusyIndicator("Actualizando...")
        }

        BottomActions {
            SecondaryButton(text = "VOLVER", onClick = onBack)
        }
    }
}
