/*
 * Builds the history screen for one coin from state.coinHistory. Cloud events (a null list counts
 * as empty) and this terminal's transaction records are each mapped to CoinHistoryEntry.
 * CoinHistory.merge combines them, and a lazy list shows the result and scrolls to its last item.
 * Each row shows a label for the operation type, the time and operator, a signed amount and the
 * new balance. Banners report an error, or offline mode when there is no cloud data and no query
 * is running. Only cloud events can carry a failed signature, because local records are always
 * built with signatureOk = true.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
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

import com.drabenia.nfccoin.core.CoinHistory
import com.drabenia.nfccoin.core.CoinHistoryEntry
import com.drabenia.nfccoin.core.Hora
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.data.db.TransactionEntity
import com.drabenia.nfccoin.data.sync.RemoteCoinEvent
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BannerTone
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Pantalla de historial completo de una moneda: mezcla las operaciones
 * obtenidas de la nube con las que registro este terminal.
 */
@Composable
fun CoinHistoryScreen(
    state: UiState,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no history result in state, nothing is emitted at all, not even the back button, so the
    // caller must offer another way out in that case.
    val result = state.coinHistory ?: return

    // This is recomputed on every recomposition. orEmpty lets merge still receive the local
    // entries when the cloud list is null, which is the offline case reported by the banner below.
    val entries = CoinHistory.merge(
        remote = result.remote.orEmpty().map { it.toEntry() },
        local = result.local.map { it.toEntry() },
    )

    // Arranca abajo: la parte más reciente del historial, sin obligar a scrollear
    // desde el principio.
    val listState = rememberLazyListState()
    // The effect is keyed on the entry count, so it runs again only when the count changes. For
    // example, if the count goes from 3 local entries to 7 after cloud events arrive, it scrolls
    // to index 6. A change that keeps the same count does not scroll. The isNotEmpty guard avoids
    // scrolling to lastIndex, which is -1 on an empty list.
    LaunchedEffect(entries.size) {
        if (entries.isNotEmpty()) listState.scrollToItem(entries.lastIndex)
    }

    Column(modifier = modifier
        .fillMaxSize()
        .padding(20.dp)) {
        Text(
            text = "HISTORIAL DE LA MONEDA",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fillMaxWidth(),
        )
        // Only exactly one entry takes the singular, so an empty list reads "0 operaciones".
        val countLabel = if (entries.size == 1) "1 operacion" else "${entries.size} operaciones"
        Text(
            text = countLabel,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 12.dp),
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Aviso de error, o de modo sin conexion cuando no hay datos de la nube
            // (solo se muestra lo que registro este terminal).
            if (result.error != null) {
                // An error takes precedence over the offline warning. The warning needs both a
                // null cloud list and no busy query, so it does not flash while the cloud request
                // is still loading.
                MessageBanner(text = result.error, isError = true)
            } else if (result.remote == null && !result.busy) {
                MessageBanner(text = "Sin conexion: solo lo que hizo este terminal.", tone = BannerTone.WARNING)
            }
            if (result.busy) {
                BusyIndicator(text = "Consultando el evento...")
            }

            // This is suppressed while busy so the screen does not claim the coin has no
            // operations before the cloud results have arrived.
            if (entries.isEmpty() && !result.busy) {
                Text(
                    text = "Esta moneda no tiene ninguna operacion.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }

            // weight(1f) inside the weighted parent Column gives the list whatever height is left
            // after the banners, the busy indicator and the empty-state text, so the bottom
            // actions stay visible.
            LazyColumn(state = listState, modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                itemsIndexed(entries) { _, entry ->
                    HistoryRow(entry)
                }
            }
        }

        BottomActions {
            SecondaryButton("VOLVER", onBack)
        }
    }
}

@Composable
private fun HistoryRow(entry: CoinHistoryEntry) {
    // A row whose signature check failed gets the error container background. The text added at
    // the end of the row gives the reason.
    val container = if (entry.signatureOk) {
        MaterialTheme.colorScheme.surface
    } else {
        MaterialTheme.colorScheme.errorContainer
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(container, androidx.compose.foundation.shape.RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier
                .weight(1f)
                .padding(end = 10.dp)) {
                Text(
                    text = label(entry.type),
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                )
                // A blank time text and a null operator name are both dropped before joining. With
                // only one of them present no separator appears, and with neither the line renders
                // as empty text.
                val meta = listOfNotNull(entry.atText.takeIf { it.isNotBlank() }, entry.operatorName).joinToString(" · ")
                Text(
                    text = meta,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp, lineHeight = 19.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = signed(entry.type, entry.amountCents),
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                    color = if (entry.type == "CREDIT" || entry.type == "ACTIVATE") {
                        MaterialTheme.colorScheme.onSecondaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
                // The smaller line shows the balance after the operation, not the amount.
                Text(
                    text = Money.format(entry.newBalanceCents),
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp, lineHeight = 19.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (!entry.signatureOk) {
            Text(
                text = "SIN FIRMA VALIDA: esta operacion no cuenta como recaudacion.",
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onErrorContainer,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

// -------------------------------------------------------------------------
// Mapeos helpers para unificar la UI.
// -------------------------------------------------------------------------

/** Fecha corta para una operacion del dispositivo. */
private val dateFormat = Hora.formato("dd/MM HH:mm")

/** Etiqueta legible de un tipo de operacion, comun a el evento y las tx locales. */
private fun label(type: String): String = when (type) {
    "CREDIT" -> "RECARGA"
    "DEBIT" -> "COBRO"
    "REFUND" -> "DEVOLUCION"
    "ACTIVATE" -> "ACTIVACI\u00d3N"
    "INITIALIZE" -> "ALTA"
    else -> type
}

/** Monto con signo para mostrar al operador. */
private fun signed(type: String, amountCents: Long): String = when (type) {
    "CREDIT", "ACTIVATE" -> "+" + Money.format(amountCents)
    "DEBIT", "REFUND" -> "-" + Money.format(amountCents)
    else -> Money.format(amountCents)
}

/**
 * The time is formatted by CoinHistory.formatIsoInstant, and the signature flag comes from the
 * event itself. The previous balance and the counter are carried into the entry, but the row does
 * not display them.
 */
private fun RemoteCoinEvent.toEntry(): CoinHistoryEntry = CoinHistoryEntry(
    transactionId = transactionId,
    type = type,
    amountCents = amountCents,
    previousBalanceCents = previousBalanceCents,
    newBalanceCents = newBalanceCents,
    counter = counter,
    operatorName = operatorName,
    atText = CoinHistory.formatIsoInstant(at),
    signatureOk = signatureOk,
)

/**
 * The enum's name is used so that label, signed and the color check compare the same strings as
 * for cloud events. The epoch timestamp is formatted with dateFormat as "dd/MM HH:mm". signatureOk
 * is fixed to true, so local rows never show the invalid-signature warning.
 */
private fun TransactionEntity.toEntry(): CoinHistoryEntry = CoinHistoryEntry(
    transactionId = transactionId,
    type = type.name,
    amountCents = amountCents,
    previousBalanceCents = previousBalanceCents,
    newBalanceCents = newBalanceCents,
    counter = counter,
    operatorName = operatorName,
    atText = dateFormat.format(Date(timestamp)),
    signatureOk = true,
)
