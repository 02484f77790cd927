/*
 * Renders the organizer's form for setting the event coin's value, drawn entirely from
 * state.coinPrice, with edits, save and back passed up through the three callbacks. A fixed
 * heading sits on top, a scrollable middle holds the explanation, image, price field, first-top-up
 * preview and any error, and the action row stays at the bottom. The screen never changes the form
 * itself: the field text, cents, busy, error and saved flags all come from the caller. A
 * confirmation dialog is drawn over the layout once the form reports saved.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenia.nfccoin.R
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.*

/** Pantalla del organizador para configurar el valor de la moneda del evento. */
@Composable
fun CoinPriceScreen(
    state: UiState,
    onChange: (String) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no coinPrice form in the state the composable returns before drawing anything, so the
    // screen stays empty until the caller supplies one.
    val form = state.coinPrice ?: return

    // The outer column fills the screen, and the inner column's weight(1f) takes whatever height
    // is left, which keeps BottomActions at the bottom.
    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The heading is outside the scrolling area, so it stays visible while the middle content
        // scrolls.
        Text(
            "CONFIGURAR MONEDA",
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            style = MaterialTheme.typography.headlineMedium,
        )

        // Contenido superior (explicación) + ilustración + control de valor. Se desplaza
        // con un scroll para que la fila de botones quede anclada abajo y en pantallas
        // cortas nada se trunce.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The two explanatory lines are grouped in their own column, so the parent's 14 dp
            // spacing applies around the group and not between the lines.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "Define el valor de la moneda de tu evento.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                )
                Text(
                    "El coste del dispositivo se descontará automáticamente en la primera recarga " +
                        "del usuario.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                )
            }
            // The illustration is decorative: a null contentDescription makes accessibility
            // services skip it, and ContentScale.Fit scales it to the width without cropping.
            Image(
                painter = painterResource(R.drawable.product_instantap),
                contentDescription = null,
                modifier = Modifier.padding(vertical = 24.dp).fillMaxWidth(),
                contentScale = ContentScale.Fit,
            )

            // Único campo: el VALOR de la moneda. El coste del soporte NO se cobra
            // aparte: se descuenta de la primera recarga del usuario (ver texto de abajo).
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label sits in a column aligned to the start, so it lines up with the field's
                // left edge rather than being centred like the rest.
                Text(
                    "Editar valor",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
                )
                // The field is controlled: it shows form.text and hands every keystroke to
                // onChange as a raw string, so typed text only appears once the caller writes it
                // back into the state. The Decimal keyboard is only a hint and does not filter
                // characters.
                OutlinedTextField(
                    value = form.text,
                    onValueChange = onChange,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp),
                    placeholder = { Text("0.00", style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp)) },
                    suffix = { Text("€", style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surface,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                        // Borde neutro en reposo.
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                    ),
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Saldo que recibe quien entrega 20,00 € en su primera recarga, una vez
            // descontado el valor configurado.
            if (form.cents > 0) {
                // The preview subtracts the configured cents from a fixed 2000-cent (20,00 €)
                // top-up; for example, form.cents = 150 gives 1850, which Money.format turns into
                // the text shown.
                val balanceCents = 2000 - form.cents
                Text(
                    "Quien entregue 20,00 € en su primera recarga se llevara ${Money.format(balanceCents)} de saldo.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                )
            } else {
                // This branch covers every value of form.cents that is not above zero, including
                // zero.
                Text(
                    "Con 0 no se cobra el soporte: el dispositivo es gratis.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                )
            }

            // The error banner appears only while form.error is non-null and scrolls with the rest
            // of the middle content.
            form.error?.let { MessageBanner(it, isError = true) }
        }

        // "GUARDAR VALOR" con el color primario + "VOLVER" secundario.
        BottomActions {
            // While form.busy is true the save button is replaced by the indicator, so another
            // save cannot be started. The back button below stays available.
            if (form.busy) {
                BusyIndicator("Guardando en el evento...")
            } else {
                BigButton(
                    "GUARDAR VALOR", onSave,
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                )
            }
            // VOLVER is outside the busy check, so it is shown in both states.
            SecondaryButton("VOLVER", onBack)
        }
    }

    // The dialog is drawn outside the column and is shown for as long as form.saved stays true.
    if (form.saved) {
        // Both dismissing the dialog and pressing OK call onBack, so closing the confirmation also
        // leaves the screen.
        AlertDialog(
            onDismissRequest = onBack,
            confirmButton = {
                TextButton(onClick = onBack, colors = orgDialogTextButtonColors()) { Text("OK") }
            },
            title = { Text("Valor guardado") },
            text = { Text("El valor de la moneda ha quedado fijado para este evento.") },
            shape = RoundedCornerShape(32.dp),
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}

/** The organizer dialogs' text buttons, in the colour of the other dialog actions. */
@Composable
private fun orgDialogTextButtonColors(): ButtonColors =
    ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onPrimaryContainer)
