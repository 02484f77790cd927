package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.core.RefundSplit
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.ui.PendingOperation
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BannerTone
import com.drabenia.nfccoin.ui.components.BigButton
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.NfcWaves
import com.drabenia.nfccoin.ui.components.PaymentMethodPicker
import com.drabenia.nfccoin.ui.components.SecondaryButton

/**
 * Devolución de saldo de una moneda. Dos fases del mismo flujo:
 *  - [RefundConfirmScreen] parte A: muestra el saldo a devolver y cómo se recargó; si no consta,
 *    deja elegir el método. Al confirmar, pide la moneda.
 *  - [RefundTapScreen] parte B: escritura con la moneda sobre el telefono.
 */

@Composable
fun RefundConfirmScreen(
    state: UiState,
    onMethod: (PaymentMethod) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Without refund data nothing is drawn at all, so every later read of refund and split can
    // assume a non-null refund.
    val refund = state.refund ?: return
    val split = refund.split
    // The tap phase is inferred only from the type of the pending operation: while a refund
    // operation is pending, this screen shows the NFC prompt instead of the method choice and
    // hides the confirm button.
    val waitingForTap = state.pending is PendingOperation.Refund

    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "DEVOLVER SALDO",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fillMaxWidth(),
        )

        // Weight 1f makes the scrolling middle take whatever height is left after the title, so
        // BottomActions stays pinned at the bottom however long the content grows.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Importe destacado.
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Saldo a devolver", color = MaterialTheme.colorScheme.onSurfaceVariant, style = etiquetaImporte)
                Text(Money.format(refund.balanceCents), style = MaterialTheme.typography.displayLarge)
            }

            // Two exclusive branches: the NFC ring and gesture text while waiting for the coin,
            // otherwise the method summary or the method picker.
            if (waitingForTap) {
                HaloNfc(Modifier.padding(top = 20.dp))
                Text("Acerca la moneda\nal telefono", textAlign = TextAlign.Center, style = textoGesto)
                // The removal prompt is only reachable inside the waiting branch, so it never
                // appears before the user has confirmed.
                if (state.waitingForRemoval)
                    MessageBanner("Retira la moneda del telefono")
            } else {
                when {
                    // Busy is checked first, so a split that is already present is still hidden
                    // behind the spinner until the query ends; the picker appears only when not
                    // busy and no split exists.
                    refund.busy -> BusyIndicator("Consultando como se recargo...")
                    split != null -> MethodSummary(split)
                    else -> {
                        Text(
                            "No consta como se recargo este dispositivo.\n¿Cómo se lo devuelves?",
                            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                            color = MaterialTheme.colorScheme.tertiary,
                            textAlign = TextAlign.Center,
                        )
                        // The picker is driven by refund.chosenMethod and reports picks through
                        // onMethod, so the selection shown is whatever the caller stores back into
                        // state.
                        PaymentMethodPicker(refund.chosenMethod, onMethod, Modifier, null)
                    }
                }
            }
            // Refund errors show in both phases, while the general state.error is shown only
            // during the tap phase, just below.
            refund.error?.let { MessageBanner(it, isError = true) }
            if (waitingForTap) state.error?.let { MessageBanner(it, isError = true) }
        }

        // mientras espera el toque, el botón de confirmar desaparece.
        BottomActions {
            if (!waitingForTap) {
                // Confirm is enabled only when no query is running and a distribution is known:
                // either a split was found or, failing that, the user picked a method. Example:
                // busy false, split null, chosenMethod null gives false.
                BigButton(
                    "DEVOLVER SALDO",
                    enabled = !refund.busy && (split != null || refund.chosenMethod != null),
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    onClick = onConfirm,
                )
            }
            // Back stays available in both phases, including while waiting for the coin.
            SecondaryButton("VOLVER", onClick = onBack)
        }
    }
}

@Composable
private fun MethodSummary(split: RefundSplit) {
    // Lists the non-zero parts of the split, one row each, inside a rounded surface card under a
    // sentence naming the methods.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Recarga realizada en ${describeMetodos(split)}. Distribuye la devolución de la siguiente manera:",
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, lineHeight = 22.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(24.dp),
                )
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Flag so that only the first row actually drawn skips the divider. Example: cash 0,
            // card 500, online 300 makes TARJETA first with no line, and VALE ONLINE gets one.
            var primera = true
            // Cada método como una fila; el ONLINE, además, con su aclaración de que no se entrega.
            if (split.cashCents > 0) { SplitRow("EFECTIVO", split.cashCents, primera); primera = false }
            // Each row that is drawn clears the flag so that every following row draws its own
            // divider above it.
            if (split.cardCents > 0) { SplitRow("TARJETA", split.cardCents, primera); primera = false }
            // Online is always last, so it needs no flag reset after it.
            if (split.onlineCents > 0) OnlineSplitRow(split.onlineCents, primera)
        }
    }
}

/** "efectivo y vale online", "efectivo, tarjeta y vale online"… (sin cifras: van en las filas). */
private fun describeMetodos(split: RefundSplit): String {
    // Names are collected in the same fixed order as the rows below, so the sentence and the card
    // list the methods alike.
    val nombres = buildList {
        if (split.cashCents > 0) add("efectivo")
        if (split.cardCents > 0) add("tarjeta")
        if (split.onlineCents > 0) add("vale online")
    }
    // Joins with Spanish punctuation. For example, one name is returned alone, two become
    // "efectivo y tarjeta", and three become "efectivo, tarjeta y vale online" (commas between all
    // but the last pair).
    return when (nombres.size) {
        1 -> nombres[0]
        2 -> nombres.joinToString(" y ")
        else -> nombres.dropLast(1).joinToString(", ") + " y " + nombres.last()
    }
}

@Composable
private fun SplitRow(etiqueta: String, cents: Long, primera: Boolean) {
    // The divider is emitted inside the row's own caller column, above the row, never below, so no
    // trailing line is left at the end of the card.
    if (!primera) Separador()
    // SpaceBetween puts the label at the left edge and the amount at the right edge of the card.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(etiqueta, style = etiquetaFila, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(Money.format(cents), style = valorFila)
    }
}

/** Como [SplitRow], con la aclaración del vale online bajo su importe. */
@Composable
private fun OnlineSplitRow(cents: Long, primera: Boolean) {
    // Same divider rule as SplitRow, so mixing both row kinds keeps one line between each pair.
    if (!primera) Separador()
    // A column rather than a row, so the note can sit under the label and amount while the padding
    // matches SplitRow's 11dp.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 11.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("VALE ONLINE", style = etiquetaFila, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(Money.format(cents), style = valorFila)
        }
        Text(
            "No se entrega: vuelve sola a la tarjeta con la que se compro el vale.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun Separador() {
    // A very faint line (7% of onSurface) that only separates rows inside the card.
    HorizontalDivider(
        thickness = 1.dp,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f),
    )
}

/** Parte B — escritura: aro NFC y aviso de retirar la moneda. */
@Composable
fun RefundTapScreen(state: UiState, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Unlike the confirm screen this one does not read state.refund, so it draws even when no
    // refund data is present.
    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "DEVOLVER SALDO",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fillMaxWidth(),
        )
        // spacedBy with CenterVertically centres the group vertically when it is shorter than the
        // space left, and the column scrolls when it is taller.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The warning is always shown in this phase, above the ring, regardless of state.
            MessageBanner(
                "ATENCIÓN: Se devolverá todo el saldo que tenga la moneda y automáticamente quedará inhabilitada.",
                tone = BannerTone.WARNING,
            )
            HaloNfc(Modifier.padding(top = 12.dp))
            Text("Acerca la moneda\nal telefono", textAlign = TextAlign.Center, style = textoGesto)
            // Error and removal prompt come after the gesture text, so they appear beneath the
            // ring when present.
            state.error?.let { MessageBanner(it, isError = true) }
            if (state.waitingForRemoval) MessageBanner("Retira la moneda del telefono")
        }
        BottomActions {
            SecondaryButton("VOLVER", onClick = onBack)
        }
    }
}

// ---- Piezas compartidas ----

private val etiquetaImporte @Composable get() = MaterialTheme.typography.labelMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
/**
 * These styles are composable getters because they read MaterialTheme, so they are rebuilt from
 * the current theme at each read.
 */
private val etiquetaFila @Composable get() = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp)
private val valorFila @Composable get() = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold)
private val textoGesto @Composable get() = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)

@Composable
private fun HaloNfc(modifier: Modifier = Modifier) {
    // The colour is read here because the Canvas draw lambda is not composable and cannot read
    // MaterialTheme itself.
    val p = MaterialTheme.colorScheme.primary
    // The 168dp box gives an 84dp radius, which is exactly the outer edge of the widest ring.
    Box(modifier = modifier.size(168.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Strokes are centred on the radius. 77dp ± 7dp covers 70–84dp, 64.5 ± 5.5 covers
            // 59–70, and 57.5 ± 1.5 covers 56–59, so the three rings meet edge to edge from 56dp
            // outwards.
            drawCircle(p.copy(alpha = 0.06f), 56.dp.toPx() + 21.dp.toPx(), style = Stroke(14.dp.toPx()))
            drawCircle(p.copy(alpha = 0.12f), 56.dp.toPx() + 8.5.dp.toPx(), style = Stroke(11.dp.toPx()))
            drawCircle(p, 56.dp.toPx() + 1.5.dp.toPx(), style = Stroke(3.dp.toPx()))
            // A filled disc of 43dp radius sits inside the rings and leaves a 13dp gap before the
            // solid ring.
            drawCircle(p.copy(alpha = 0.22f), 43.dp.toPx())
        }
        // Drawn after the Canvas, the 46dp waves icon sits on top of the disc, centred by the Box.
        NfcWaves(Modifier.size(46.dp), p)
    }
}
