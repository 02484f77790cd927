/*
 * Draws the screen for closing a shift or cash desk from the `shift` held in `UiState`, and
 * renders nothing while there is no shift. Two flags decide which blocks appear: `puntoVenta` is
 * set when the shift is tied to a cash desk, and `conCaja` is set when cash must be counted. The
 * user types the counted amount on the numpad, and each key sends the new text up through
 * `onDeclaredChange`. The state then comes back with updated `declaredText`, `declaredCents` and
 * `differenceCents`, which the difference block shows. `tituloCierre` supplies the same wording
 * for both the heading and the confirm button.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenia.nfccoin.core.AmountInput
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BigButton
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.Numpad
import com.drabenia.nfccoin.ui.components.SecondaryButton

/**
 * Cierre de turno o de caja: panel de totales, lo que debería haber, el
 * teclado para el efectivo contado y la diferencia al teclear.
 */
@Composable
fun ShiftCloseScreen(
    state: UiState,
    onDeclaredChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An early return with no shift means nothing at all is drawn, not even the back button, until
    // the state provides one.
    val shift = state.shift ?: return
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = tituloCierre(state),
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fillMaxWidth(),
        )
        // A null operator shows the fallback label instead of a name.
        val operador = state.operator
        Text(
            text = operador?.name ?: "Turno del terminal (sin operador)",
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold),
        )
        // At a desk the shift's own `countsCash` decides whether cash is counted. Without a desk,
        // only a profile with `canReconcileCash == true` counts it, so a null profile means no
        // count.
        val puntoVenta = shift.cashDeskId != null
        // En taquilla manda el turno; sin taquilla, el perfil que puede arquear efectivo.
        val conCaja = if (puntoVenta) shift.countsCash else state.activeProfile?.canReconcileCash == true

        // Panel de totales: filas con línea divisora suave y sub-filas
        // sangradas por método de pago.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(24.dp))
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Three layouts. With no desk and no count, there is a single charges row. At a desk,
            // the desk name comes first. With no desk but a count, the opening cash comes first.
            // The last two both go on to the top-up and refund totals, each split into cash and
            // card.
            if (!conCaja && !puntoVenta) {
                FilaPanel("Cobros (${shift.charges})", Money.format(shift.chargeCents), isFirst = true)
            } else {
                if (puntoVenta) {
                    // The desk row is shown at every desk, even when `countsCash` is false. A
                    // missing desk name shows a dash.
                    FilaPanel("Taquilla", shift.cashDeskName ?: "—", isFirst = true)
                } else {
                    FilaPanel("Cambio inicial", Money.format(shift.openingCashCents), isFirst = true)
                }
                FilaPanel("Recargas (${shift.topups})", Money.format(shift.topupCents), color = MaterialTheme.colorScheme.onSecondaryContainer)
                FilaPanel("Efectivo", Money.format(shift.topupCashCents), indented = true, color = MaterialTheme.colorScheme.onSecondaryContainer)
                FilaPanel("Tarjeta", Money.format(shift.topupCardCents), indented = true, color = MaterialTheme.colorScheme.onSecondaryContainer)
                // The minus sign is added to the text here, so the refund rows always read as
                // subtractions whatever `Money.format` returns.
                FilaPanel("Devoluciones (${shift.refunds})", "-${Money.format(shift.refundCents)}", color = MaterialTheme.colorScheme.error)
                FilaPanel("Efectivo", "-${Money.format(shift.refundCashCents)}", indented = true, color = MaterialTheme.colorScheme.error)
                FilaPanel("Tarjeta", "-${Money.format(shift.refundCardCents)}", indented = true, color = MaterialTheme.colorScheme.error)
            }
        }
        // A desk shift that does not count cash gets this note in place of the numpad.
        if (puntoVenta && !conCaja) {
            Text(
                "El cajón se queda en la taquilla para la siguiente persona: no hace falta contarlo.",
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Other phones at the same desk are listed as a warning banner. Their later activity falls
        // outside this count.
        if (puntoVenta && shift.deskOtherPhones.isNotEmpty()) {
            MessageBanner(
                "Ahora mismo también está en esta taquilla: " +
                    shift.deskOtherPhones.joinToString(", ") +
                    ". Lo que haga después de contar no entrará en este arqueo.",
                isError = true,
            )
        }

        // Shown only at a desk. `deskLoading` picks the wording: a request is still in flight, or
        // there is no connection and the expected amount stays unknown.
        if (conCaja && puntoVenta && shift.expectedUnknown) {
            Text(
                if (shift.deskLoading) {
                    "Pidiendo al servidor lo que debería haber en el cajón…"
                } else {
                    "Sin conexión: no se puede saber lo que debería haber. Cuenta el cajón y apúntalo; el panel calculará la diferencia."
                },
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
                color = MaterialTheme.colorScheme.tertiary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Without a desk this block depends only on `expectedUnknown`. At a desk it replaces the
        // loading/offline message, since both test the same flag in opposite ways.
        if (conCaja && !shift.expectedUnknown) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = if (puntoVenta) "Debería haber en el cajón (toda la taquilla)" else "Debería haber en efectivo",
                    style = EtiquetaImporte,
                    color = MaterialTheme.colorScheme.tertiary,
                )
                Text(text = Money.format(shift.expectedCashCents), style = ImporteMediano, color = MaterialTheme.colorScheme.tertiary)
            }
        }

        if (conCaja) {
            Text(
                "Cuenta el efectivo del cajon y tecléalo",
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // The typed text is formatted by `AmountInput.display` and followed by a euro sign. It
            // is the raw input, not `declaredCents`.
            Text(
                "${AmountInput.display(shift.declaredText)} €",
                style = MaterialTheme.typography.displayLarge,
                modifier = Modifier.fillMaxWidth(),
            )
            // Las lambdas se recuerdan por callback y turno para no
            // recrearlas en cada recomposición.
            val alDigito = remember(onDeclaredChange, shift) { { d: Int -> onDeclaredChange(AmountInput.appendDigit(shift.declaredText, d)) } }
            // `shift` is a key so that each lambda reads the current `declaredText`. Without it, a
            // remembered lambda would keep appending to the first text it captured, and every key
            // press would start again from that old value.
            val alBorrar = remember(onDeclaredChange, shift) { { onDeclaredChange(AmountInput.delete(shift.declaredText)) } }
            // Clearing ignores the current text, so only the callback is a key.
            val alLimpiar = remember(onDeclaredChange) { { onDeclaredChange("") } }
            val alDecimal = remember(onDeclaredChange, shift) { { onDeclaredChange(AmountInput.appendSeparator(shift.declaredText)) } }
            Numpad(
                onDigit = alDigito,
                onDelete = alBorrar,
                onClear = alLimpiar,
                onSeparator = alDecimal,
            )
        }

        // This block and the next one exclude each other through `expectedUnknown`. When the
        // expected amount is unknown, only the counted total is shown, with no difference pill.
        if (conCaja && shift.declaredText.isNotEmpty() && shift.expectedUnknown) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Has contado", style = EtiquetaImporte, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(Money.format(shift.declaredCents), style = ImporteMediano)
            }
        }
        if (conCaja && shift.declaredText.isNotEmpty() && !shift.expectedUnknown) {
            // Any non-zero difference, positive or negative, counts as not balanced. Example:
            // `differenceCents` = 0 gives the CUADRA pill, and -250 gives DIFERENCIA with the
            // formatted amount.
            val cuadra = shift.differenceCents == 0L
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Has contado", style = EtiquetaImporte, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(Money.format(shift.declaredCents), style = ImporteMediano)
            }
            // A percent of 50 gives a pill shape on both variants.
            val forma = RoundedCornerShape(50)
            Text(
                when {
                    cuadra -> "CUADRA"
                    else -> "DIFERENCIA ${Money.format(shift.differenceCents)}"
                },
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                ),
                color = if (cuadra) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .then(
                            if (cuadra) {
                                // The balanced pill uses a plain secondary fill. An unbalanced one
                                // gets a tertiary container fill and a 2 dp tertiary border so it
                                // stands out.
                                Modifier.background(MaterialTheme.colorScheme.secondary, forma)
                            } else {
                                Modifier
                                    .background(MaterialTheme.colorScheme.tertiaryContainer, forma)
                                    .border(2.dp, MaterialTheme.colorScheme.tertiary, forma)
                            },
                        ).padding(vertical = 11.dp),
            )
            // The explanation appears only when the amounts differ, and it does not block
            // confirming.
            if (!cuadra) {
                Text(
                    "Se puede cerrar igualmente. La diferencia queda registrada y firmada: lo que no se puede es cerrar sin declararla.",
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // An error banner is shown above the actions whenever `shift.error` is set, in every
        // layout.
        shift.error?.let { MessageBanner(it, isError = true) }
        BottomActions {
            // While saving, the indicator replaces the confirm button, so it cannot be pressed
            // twice. The back button stays in every case.
            if (shift.busy) {
                BusyIndicator("Guardando el cierre...")
            } else {
                BigButton(
                    text = tituloCierre(state),
                    onClick = onConfirm,
                    // Si se cuenta el efectivo, sin importe declarado no se cierra.
                    enabled = !conCaja || shift.declaredText.isNotEmpty(),
                )
            }
            SecondaryButton("VOLVER", onClick = onBack)
        }
    }
}

// En taquilla, el título depende del tipo de turno (contar o cerrar); sin
// taquilla, CERRAR CAJA si el perfil puede arquear efectivo.
private fun tituloCierre(state: UiState): String {
    // `state.shift` is nullable here, so each branch tests it with safe calls.
    val shift = state.shift
    return when {
        // At a desk whose `kind` is neither "COUNT" nor "CLOSE", no branch matches and the title
        // falls back to CERRAR TURNO.
        shift?.cashDeskId != null && shift.kind == "COUNT" -> "CONTAR CAJÓN"
        shift?.cashDeskId != null && shift.kind == "CLOSE" -> "CERRAR CAJA"
        // The `canReconcileCash` test matches the `conCaja` rule used without a desk, so the title
        // says CERRAR CAJA exactly when the numpad is shown.
        shift?.cashDeskId == null && state.activeProfile?.canReconcileCash == true -> "CERRAR CAJA"
        else -> "CERRAR TURNO"
    }
}

/**
 * The getter is composable because it reads `MaterialTheme`. It builds a new style on each access,
 * following the current theme.
 */
private val EtiquetaImporte: TextStyle
    @Composable
    get() =
        MaterialTheme.typography.labelMedium.copy(
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
        )

/**
 * A smaller version of `displayLarge` for the expected and counted amounts. The large input figure
 * keeps the full `displayLarge` size.
 */
private val ImporteMediano: TextStyle
    @Composable
    get() =
        MaterialTheme.typography.displayLarge.copy(
            fontSize = 38.sp,
            letterSpacing = (-1.2).sp,
            lineHeight = 42.sp,
        )

/**
 * One label/value row of the totals panel. The first row passes `isFirst` so that dividers only
 * appear between rows. `indented` adds 16 dp on the left for the payment-method sub-rows.
 */
@Composable
private fun FilaPanel(
    label: String,
    value: String,
    isFirst: Boolean = false,
    color: Color = Color.Unspecified,
    indented: Boolean = false,
) {
    if (!isFirst) {
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f),
        )
    }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = if (indented) 16.dp else 0.dp, top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(end = 12.dp),
        )
        // An unspecified colour leaves the value in the default text colour. The top-up and refund
        // rows pass their own colour.
        Text(
            value,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
            color = color,
            textAlign = TextAlign.End,
        )
    }
}
