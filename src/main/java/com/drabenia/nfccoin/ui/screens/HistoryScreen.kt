/*
 * Lists the terminal's recorded transactions and incidents with their send status, under a summary
 * card that counts what is not yet sent. HistoryScreen reads both lists from UiState and Fila
 * draws each entry, while tipo and estado turn enum values into Spanish labels. The summary card
 * is the screen's only action and calls onTopCard.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.drabenia.nfccoin.core.Hora
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.data.db.SyncStatus
import com.drabenia.nfccoin.data.db.TransactionType
import com.drabenia.nfccoin.ui.UiState

import java.util.Date

/**
 * Historial de movimientos del terminal: arriba, lo que falta por enviar (tocar la tarjeta lo
 * envía ahora); debajo, los movimientos recientes y las incidencias con su estado de envío.
 * Se sale con el botón atrás del sistema.
 */
@Composable
fun HistoryScreen(
    state: UiState,
    onTopCard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every row uses this one formatter. The pattern gives day, month, hours and minutes, with no
    // year.
    val hora = Hora.formato("dd/MM HH:mm")
    // Any status other than SYNCED counts, so PENDING, INFLIGHT and ERROR are all included.
    // Example: three transactions with one SYNCED, plus two incidents in ERROR, give 2 + 2 = 4,
    // shown as "4 SIN ENVIAR".
    val sinEnviar = state.history.count { it.syncStatus != SyncStatus.SYNCED } +
        state.incidents.count { it.syncStatus != SyncStatus.SYNCED }

    Column(modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("HISTORIAL", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.fillMaxWidth())
        // The whole card is the tap target, including its padding, because clickable comes before
        // padding in the chain.
        Column(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(20.dp))
                .clickable(onClick = onTopCard)
                .padding(16.dp),
        ) {
            Text(
                if (sinEnviar == 0) "TODO ENVIADO" else "$sinEnviar SIN ENVIAR",
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            )
            Text("Toca para enviar ahora", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // This message appears above an empty LazyColumn, which still takes the remaining height.
        if (state.history.isEmpty() && state.incidents.isEmpty()) {
            Text("Sin movimientos todavía.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // All transactions come first and all incidents after them, each in the order the state
        // lists them. The two lists are not merged by time.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(state.history) { t ->
                Fila(
                    titulo = "${tipo(t.type)} · ${Money.format(t.amountCents)}",
                    detalle = "${hora.format(Date(t.timestamp))} · ${t.uid}",
                    envio = t.syncStatus,
                    error = t.syncError,
                )
            }
            // Incidents get the error container background, and their type is printed through its
            // string form, not through tipo.
            items(state.incidents) { i ->
                Fila(
                    titulo = "INCIDENCIA · ${i.type}",
                    detalle = "${hora.format(Date(i.timestamp))} · ${i.uid} · ${i.detail}",
                    envio = i.syncStatus,
                    error = i.syncError,
                    color = MaterialTheme.colorScheme.errorContainer,
                )
            }
        }
    }
}

/**
 * Draws one entry as a title, a detail line and a status line. The colour defaults to the surface
 * colour unless the caller passes one.
 */
@Composable
private fun Fila(
    titulo: String,
    detalle: String,
    envio: SyncStatus,
    error: String?,
    color: Color = MaterialTheme.colorScheme.surface,
) {
    Column(Modifier.fillMaxWidth().background(color, RoundedCornerShape(16.dp)).padding(12.dp)) {
        Text(titulo, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        Text(detalle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A non-null error is appended after " · " whatever the status is. Only the ERROR status
        // turns the line the error colour.
        Text(
            estado(envio) + (error?.let { " · $it" } ?: ""),
            style = MaterialTheme.typography.labelLarge,
            color = if (envio == SyncStatus.ERROR) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The else branch shows any other transaction type by its enum name, so new types still display
 * without a label here.
 */
private fun tipo(type: TransactionType): String = when (type) {
    TransactionType.CREDIT -> "RECARGA"
    TransactionType.DEBIT -> "COBRO"
    TransactionType.REFUND -> "DEVOLUCIÓN"
    TransactionType.ACTIVATE -> "ACTIVACIÓN"
    else -> type.name
}

/**
 * This when has no else, so a new SyncStatus value stops compilation until it gets a label here.
 */
private fun estado(status: SyncStatus): String = when (status) {
    SyncStatus.PENDING -> "Pendiente de enviar"
    SyncStatus.INFLIGHT -> "Enviando"
    SyncStatus.SYNCED -> "Enviado"
    SyncStatus.ERROR -> "Error al enviar"
}
