/*
 * Renders the coin-reading screen entirely from a UiState and two callbacks, with no state of its
 * own, so the caller recomposes it as reading progresses. A header sits above a weighted,
 * scrollable middle area. That area shows one of three things: a busy indicator, an idle prompt
 * with a drawn NFC halo, or the read coin's balance, optional entitlements and a status/event
 * panel. Error, info and removal banners follow. The action buttons stay pinned below. PanelFilas
 * and FilaPanel build the rounded panel of label/value rows, and HaloNfc draws the idle
 * illustration.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.ui.CoinDisplay
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BannerTone
import com.drabenia.nfccoin.ui.components.BigButton
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton
import com.drabenia.nfccoin.ui.components.NfcWaves

private val etiquetaImporte: TextStyle
    @Composable get() = MaterialTheme.typography.labelMedium.copy(
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp
    )

/**
 * The 26sp line height on 20sp text spaces the two lines produced by the explicit line break in
 * the prompt.
 */
private val textoGesto: TextStyle
    @Composable get() = MaterialTheme.typography.titleLarge.copy(
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 26.sp
    )

/**
 * Pantalla de consulta: muestra saldo, estado y evento de la moneda leída.
 */
@Composable
fun ReadScreen(
    state: UiState,
    onHistory: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Reading the coin once into a local val lets the later null check smart-cast it to non-null
    // inside the coin branch.
    val coin = state.coin

    // The middle column takes weight 1f, so it absorbs all leftover height and the bottom actions
    // always stay visible below it.
    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            // El encabezado cambia una vez leída la moneda.
            if (coin != null) "INFORMACIÓN DE LA MONEDA" else "LEER MONEDA",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fillMaxWidth()
        )

        // Sin moneda leída (o leyendo) el contenido se centra verticalmente; con datos
        // se alinea arriba y el panel se desplaza dentro del espacio disponible.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, if (coin == null || state.busy) {
                // Busy counts like having no coin here, so a busy read with a coin already in
                // state is still centred.
                Alignment.CenterVertically
            } else {
                Alignment.Top
            }),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Busy is checked first, so the indicator replaces coin details even when state.coin
            // is already set.
            if (state.busy) {
                BusyIndicator("Leyendo...")
            } else if (coin == null) {
                Column(
                    modifier = Modifier.padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The halo and its waves both take onSurface, so the illustration follows the
                    // theme's text colour.
                    HaloNfc(MaterialTheme.colorScheme.onSurface)
                    Text("Acerca la moneda\nal telefono",
                        style = textoGesto,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 24.dp))
                }
            } else {
                // Orden de lectura: saldo, y después estado y evento en un panel común.
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The warning is added above the balance without hiding it, so a deactivated
                    // coin still shows its amount.
                    if (coin.deactivated) {
                        MessageBanner(
                            "Esta moneda está desactivada: ya se devolvió su saldo o está bloqueada.",
                            tone = BannerTone.WARNING
                        )
                    }

                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "Saldo",
                            style = etiquetaImporte,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The amount is passed to Money.format as whole cents and shown in the
                        // largest display style.
                        Text(Money.format(coin.balanceCents), style = MaterialTheme.typography.displayLarge)

                        // Solo se agrega esta línea cuando existen entitlements.
                        val entitlements = coin.entitlements
                        // Only null omits the line; a non-null but empty string still adds an
                        // empty Text with its 8dp top padding.
                        if (entitlements != null) {
                            val bold = MaterialTheme.typography.titleMedium.copy(
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                entitlements,
                                modifier = Modifier.padding(top = 8.dp),
                                style = bold
                            )
                        }
                    }

                    PanelFilas {
                        // Desactivada tiene prioridad; si no, se muestra el texto de estado
                        // de la moneda, en color secundario si es válida y de error si no.
                        val statusText = if (coin.deactivated) "DESACTIVADA" else coin.statusText
                        // Deactivated wins over validity. A deactivated coin whose isValid is true
                        // still shows "DESACTIVADA" in primary, never in secondary.
                        val statusColor = if (coin.deactivated) {
                            MaterialTheme.colorScheme.primary
                        } else if (coin.isValid) {
                            MaterialTheme.colorScheme.secondary
                        } else {
                            MaterialTheme.colorScheme.error
                        }
                        // The first row hides its divider because every FilaPanel draws its
                        // divider above itself; the next row supplies the separator between the
                        // two.
                        FilaPanel("Estado", statusText, hideDivider = true, color = statusColor)

                        // Sin nombre de evento se muestra la referencia de la moneda.
                        val eventName = state.eventName.ifBlank { "evento ${coin.eventId}" }
                        // For example, "FERIA DEL LIBRO" becomes "Feria del libro", and a blank
                        // name with eventId 7 becomes "evento 7" and then "Evento 7".
                        FilaPanel(
                            "Evento",
                            // En minúsculas, con solo la inicial en mayúscula.
                            eventName.lowercase().replaceFirstChar { it.titlecase() }
                        )
                    }
                }
            }

            // The banners sit after the branch, so they appear in every case, busy included, and
            // error and info can show together.
            state.error?.let { MessageBanner(it, isError = true) }
            state.info?.let { MessageBanner(it) }
            // The removal prompt depends only on this flag, independent of error, info or busy.
            if (state.waitingForRemoval) {
                MessageBanner("Retira la moneda del telefono")
            }
        }

        // Las acciones quedan fuera del contenido desplazable.
        BottomActions {
            // The history action is offered only once a coin has been read.
            if (state.coin != null) {
                BigButton(
                    "HISTORIAL DE LA MONEDA",
                    onHistory,
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            }
            // Back is always present, even while a read is busy.
            SecondaryButton("VOLVER", onBack)
        }
    }
}

/**
 * The caller's modifier is applied first; padding comes after background, so row content is inset
 * inside the rounded surface. The content lambda runs in ColumnScope, so rows stack vertically.
 */
@Composable
private fun PanelFilas(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Superficie plana con esquinas redondeadas.
    Column(
        modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colorScheme.surface,
                shape = RoundedCornerShape(24.dp)
            )
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/**
 * Each row draws its own divider above itself unless hidden. The default Color.Unspecified lets
 * the value Text fall back to the style or content colour.
 */
@Composable
private fun FilaPanel(
    label: String,
    value: String,
    hideDivider: Boolean = false,
    color: Color = Color.Unspecified
) {
    if (!hideDivider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f)
        )
    }
    // SpaceBetween pushes the value to the right edge, and the label's 12dp end padding keeps a
    // gap when the value is long.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // La etiqueta y el valor usan el mismo tamaño; el valor va en negrita y alineado
        // a la derecha.
        Text(
            label,
            modifier = Modifier.padding(end = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp)
        )
        // TextAlign.End only matters when a long value wraps; it keeps the wrapped lines flush
        // right.
        Text(
            value,
            color = color,
            style = MaterialTheme.typography.bodyLarge.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            ),
            textAlign = TextAlign.End
        )
    }
}

/**
 * The 168dp box fixes the drawing area. Strokes are centred on their radius, so the outer ring at
 * 77dp with a 14dp stroke spans 70 to 84dp and just reaches the box edge at 84dp, half of 168.
 */
@Composable
private fun HaloNfc(color: Color, modifier: Modifier = Modifier) {
    Box(
        modifier.size(168.dp),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // This base radius, like every offset below, is converted to pixels with the current
            // density.
            val circle = 56.dp.toPx()

            // Anillos concéntricos de opacidad creciente hacia el centro, y un disco interior.
            drawCircle(
                color = color.copy(alpha = 0.06f),
                radius = circle + 21.dp.toPx(),
                style = Stroke(14.dp.toPx())
            )
            // This ring spans 59 to 70dp, 64.5 ± 5.5, so it meets the outer ring with no gap.
            drawCircle(
                color = color.copy(alpha = 0.12f),
                radius = circle + 8.5.dp.toPx(),
                style = Stroke(11.dp.toPx())
            )
            // The solid ring spans 56 to 59dp, sitting just inside the middle ring at full
            // opacity.
            drawCircle(
                color = color,
                radius = circle + 1.5.dp.toPx(),
                style = Stroke(3.dp.toPx())
            )
            // With no stroke style this circle is filled, giving a tinted disc 86dp across behind
            // the waves.
            drawCircle(
                color = color.copy(alpha = 0.22f),
                radius = 43.dp.toPx()
            )
        }
        // The waves are composed after the Canvas, so they draw on top and are centred by the
        // box's content alignment, 46dp inside the 86dp disc.
        NfcWaves(Modifier.size(46.dp), color)
    }
}
