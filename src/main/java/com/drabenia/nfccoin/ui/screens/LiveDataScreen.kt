/*
 * Shows the event's live sales from state.liveData, or nothing at all while that field is null.
 * Until the data holds figures, it shows a progress indicator while busy, or an error banner, with
 * only a back button. Once figures exist, it shows a title with a status dot, a warning when the
 * totals are local only, a scrolling list of product lines plus an OTROS line, and the bottom
 * actions. The manual button and a 30-second timer both call the same onRefresh, so the caller
 * does the fetch and sends the result back through a new state.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BannerTone
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton
import kotlinx.coroutines.delay

/**
 * Pantalla de datos en vivo del evento, con el desglose por producto.
 *
 * Sin servidor solo se muestran los totales de este terminal, sin desglose.
 * Se refresca sola cada 30 segundos; el boton vuelve a pedir los datos ahora.
 */
@Composable
fun LiveDataScreen(
    state: UiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning here puts nothing in the composition, the timer below included, so no automatic
    // refresh runs until liveData is non-null; if it turns null later, the effect leaves the
    // composition and its loop is cancelled.
    val data = state.liveData ?: return

    // Refresco automatico cada 30 s; se cancela al salir de la pantalla.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it starts once each time the screen enters the
        // composition and is not restarted by new states. Waiting before the first call means the
        // first automatic refresh comes 30 s after entry, and a tick fires even if a request is
        // still busy.
        while (true) {
            delay(30_000L)
            onRefresh()
        }
    }

    // This can be null while liveData itself is present, which happens on the first fetch or after
    // one that failed; the busy flag tells the two apart.
    val stats = data.data

    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (stats == null) {
            // Sin nada que mostrar: pedida en curso o nunca se pudo.
            Text(
                text = "DATOS EN VIVO",
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.fillMaxWidth(),
            )
            // Taking the remaining height with weight(1f) centres the message and keeps the back
            // button at the bottom of the screen.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (data.busy) BusyIndicator(text = "Consultando el evento...")
                else MessageBanner(text = "No hay datos disponibles", isError = true)
            }
            BottomActions {
                SecondaryButton("VOLVER", onClick = onBack)
            }
            // Leaving the Column lambda early means nothing below gets drawn, and because of this
            // exit the compiler treats stats as non-null for the rest of the block.
            return@Column
        }

        // TITULO (un punto relleno: datos del servidor en vivo; el hueco: totales sin servidor).
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("DATOS EN VIVO", style = MaterialTheme.typography.headlineMedium)
            // The dot is 10 dp. It is a hollow outline ring when the totals are local only and a
            // filled dot in the secondary colour when they come from the server.
            Box(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(10.dp)
                    .then(
                        if (data.localOnly) {
                            Modifier.border(1.5.dp, MaterialTheme.colorScheme.outline, CircleShape)
                        } else {
                            Modifier.background(MaterialTheme.colorScheme.secondary, CircleShape)
                        },
                    ),
            )
        }

        // The warning is shown only for local data and sits between the title and the breakdown.
        if (data.localOnly) {
            // Sin servidor son los totales de ESTE terminal, no los del evento.
            MessageBanner(
                text = "SIN SERVIDOR\n\nEstos son solo los datos de ESTE terminal, no los del evento. El desglose por producto no esta disponible sin servidor.",
                tone = BannerTone.WARNING,
            )
        }

        // RECUADRO con el desglose por producto.
        Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // weight(1f, false) lets the rounded box shrink to its content while capping it at the
            // remaining height, so a short list does not stretch the background down to the
            // buttons.
            Column(
                modifier = Modifier
                    .weight(1f, false)
                    .fillMaxWidth()
                    .background(
                        color = MaterialTheme.colorScheme.surface,
                        shape = RoundedCornerShape(24.dp),
                    )
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The note is shown only when the server reports that the product lines are not
                // event-wide.
                if (!stats.productsAreEventWide) {
                    // Alguna barra cobro con su propio catalogo: esas lineas no suman con las demas.
                    Text(
                        text = "Alguna barra cobro con su propio catalogo: esas lineas no suman con las demas.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.tertiary,
                        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                    )
                }
                // The list also uses fill=false, so it grows with its rows and scrolls only once
                // they no longer fit in the box.
                LazyColumn(modifier = Modifier.weight(1f, false).fillMaxWidth()) {
                    // The index is ignored; each product draws one row of name, quantity and
                    // total, in the order the list arrives.
                    itemsIndexed(stats.products) { _, product ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = product.name.uppercase(),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                                // The label is always the plural "productos", even for a quantity
                                // of 1.
                                Text(
                                    text = "${product.quantity} productos",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Money.format receives the amount in cents with the euro sign, so the
                            // figure matches the other screens.
                            Text(
                                text = formatCents(product.totalCents),
                                style = MaterialTheme.typography.headlineMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }

                    // Only a positive amount adds the OTROS line; zero or a negative amount leaves
                    // it out.
                    if (stats.freeAmountCents > 0) {
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = "OTROS",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier.weight(1f),
                                )
                                Text(
                                    text = formatCents(stats.freeAmountCents),
                                    style = MaterialTheme.typography.headlineMedium,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        }
                    }

                    // The banner needs both conditions. For example, no products with
                    // freeAmountCents 250 shows just the OTROS line, while no products with 0
                    // shows only this banner.
                    if (stats.products.isEmpty() && stats.freeAmountCents == 0L) {
                        item {
                            MessageBanner(text = "TODAVIA NO HAY VENTAS", modifier = Modifier.padding(8.dp))
                        }
                    }
                }
            }
        }

        // While busy, the refresh button turns into an indicator, which blocks a second manual
        // request; the timer above still calls onRefresh whatever this flag says.
        BottomActions {
            if (data.busy) {
                BusyIndicator(text = "Actualizando...")
            } else {
                SecondaryButton("ACTUALIZAR", onClick = onRefresh)
            }
            SecondaryButton("VOLVER", onClick = onBack)
        }
    }
}

/** An amount in euros, as the other screens write it. */
private fun formatCents(cents: Long): String = Money.format(cents, "€")
