package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenia.nfccoin.data.sync.AccesoStats
import com.drabenia.nfccoin.data.sync.Caja
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton

import kotlinx.coroutines.delay

@Composable
fun AccesoScreen(
    state: UiState,
    onVer: (operatorId: Long, operatorName: String) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Without acceso data nothing is drawn and the auto-refresh loop below never starts.
    val acceso = state.acceso ?: return

    // Auto-refresco mientras se esta en la pantalla: cada 3s se relanza el
    // fetch. Lanzada dentro de la propia composicion via LaunchedEffect,
    // cancelada sola al salir.
    LaunchedEffect(Unit) {
        // The loop waits before each fetch, so the first refresh comes 3 s after entering, not at
        // once. With the Unit key the loop is not restarted on recomposition.
        while (true) {
            delay(3000)
            onRefresh()
        }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "CONTROL DE ACCESO", style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        )

        // Cuadro de totales (vendidas / escaneadas / por escanear) -- arriba de
        // la lista de Porteros.
        AccesoStatsRow(acceso.stats)

        // Cuando se descargaron por ultima vez los datos para validar
        // entradas sin conexion — informativo, no un error.
        Text(
            snapshotAgeLabel(state.sync.ticketSnapshotAgeMs),
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        )

        // When there are no rows, the spinner or empty message is centred vertically. Otherwise
        // the list starts at the top.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, if (acceso.rows.isEmpty()) Alignment.CenterVertically else Alignment.Top),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spinner shows only while there are no rows yet. Once rows exist, a refresh every
            // 3 s keeps the list visible instead of flashing the spinner.
            if (acceso.busy && acceso.rows.isEmpty()) {
                BusyIndicator("Consultando los porteros...")
            } else if (acceso.rows.isEmpty()) {
                Text("No hay ningun Portero dado de alta.", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(vertical = 30.dp), textAlign = TextAlign.Center)
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // operatorId is the item key, so rows keep their identity across refreshes. It
                    // must be unique in acceso.rows, because LazyColumn rejects duplicate keys.
                    items(acceso.rows, key = { it.operatorId }) { portero ->
                        PorteroRow(portero = portero, onClick = { onVer(portero.operatorId, portero.name) })
                    }
                }
            }
        }

        // The error shows below the list, even when earlier rows are still displayed.
        acceso.error?.let { MessageBanner(it, isError = true) }

        // El refresco es automatico (ver LaunchedEffect arriba); solo
        // queda el retorno, fijado abajo.
        BottomActions { SecondaryButton("VOLVER", onBack) }
    }
}

/**
 * Minutes and hours are truncated by integer division. For example, 150_000 ms gives "2 min",
 * 3_599_999 gives "59 min" and 5_399_999 gives "1 h". Any value under 60_000, including a negative
 * one, reads "hace un momento".
 */
fun snapshotAgeLabel(ageMs: Long?): String = when {
    ageMs == null -> "Datos para validar sin conexión: nunca descargados"
    ageMs < 60_000 -> "Datos para validar sin conexión: descargados hace un momento"
    ageMs < 3_600_000 -> "Datos para validar sin conexión: descargados hace ${ageMs / 60_000} min"
    else -> "Datos para validar sin conexión: descargados hace ${ageMs / 3_600_000} h"
}

@Composable
fun AccesoStatsRow(stats: AccesoStats?) {
    // Los tres cuadros se reparten igual el ancho disponible (weight) en
    // vez de encogerse a su anchura natural.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With null stats, all three cards show the dash.
        AccesoStatCard("VENDIDAS", stats?.soldCount, Modifier.weight(1f))
        AccesoStatCard("ESCANEADAS", stats?.scannedCount, Modifier.weight(1f))
        AccesoStatCard("POR ESCANEAR", stats?.remainingCount, Modifier.weight(1f))
    }
}

@Composable
private fun AccesoStatCard(label: String, value: Int?, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.background(MaterialTheme.colorScheme.surface, RoundedCornerShape(24.dp))
            .padding(horizontal = 4.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Sin maxLines: si la etiqueta no cabe en una linea, se deja crecer
        // a dos, centrada.
        Text(
            label,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp, fontWeight = FontWeight.ExtraBold),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // Si no hay dato todavia, un guion largo en vez de un numero falso.
        val display = value?.toString() ?: "—"
        Text(display, style = MaterialTheme.typography.headlineSmall.copy(fontSize = 21.sp), fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun PorteroRow(portero: Caja, onClick: () -> Unit) {
    OrgListItem(title = portero.name, onClick = onClick) {
        // portero.abierta sets both the badge text and its active styling.
        OrgBadge(if (portero.abierta) "ACTIVO" else "NO ACTIVO", active = portero.abierta)
    }
}
