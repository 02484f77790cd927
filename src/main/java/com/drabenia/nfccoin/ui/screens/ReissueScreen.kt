/*
 * Renders the two-step coin reissue screen from the reissue part of UiState and passes every user
 * action to the caller's callbacks instead of changing state itself. Step one is shown while
 * authorizedBalanceCents is null: the operator captures the old coin's UID, types a reason and
 * authorizes. Step two is shown once a balance is present: it displays the balance to transfer and
 * asks for a blank coin to write. The same null check picks both the scrollable body and the
 * buttons in BottomActions, so the two branches must be changed together.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.ui.PendingOperation
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BannerTone
import com.drabenia.nfccoin.ui.components.BigButton
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton

@Composable
fun ReissueScreen(
    state: UiState,
    onCapture: () -> Unit,
    onReasonChange: (String) -> Unit,
    onAuthorize: () -> Unit,
    onWrite: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no reissue data the composable emits nothing at all, including the back button, so
    // callers must fill state.reissue before showing this screen.
    val reissue = state.reissue ?: return
    // This single nullable value is the step switch; whatever sets it is what moves the screen
    // from authorization to writing.
    val authorizedBalance = reissue.authorizedBalanceCents

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "REEMITIR MONEDA",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fillMaxWidth(),
        )

        // weight(1f) lets the scrolling body take the height left after the title, which keeps
        // BottomActions pinned at the bottom however long the text grows.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Top),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Step one covers both "nothing captured yet" and "captured but not authorized"; the
            // oldUid check below tells them apart.
            if (authorizedBalance == null) {
                // ── Paso 1: capturar la moneda antigua y pedir el saldo al servidor ──
                if (reissue.oldUid.isBlank()) {
                    Text(
                        text = "Acerca el dispositivo que se va a sustituir",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontSize = 16.sp,
                        ),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        text = "Basta con que el chip conteste. Si la memoria esta estropeada tambien vale: el saldo lo pone el servidor.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = 14.sp,
                        ),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // Once a UID is captured it replaces the instructions, so the operator can see
                    // which chip was read before authorizing.
                    OrgPanel {
                        OrgPanelRow("Dispositivo antiguo", reissue.oldUid, divider = false)
                    }
                    // oldCoinReadable is tri-state; null maps to an empty string, so a blank Text
                    // is still laid out and keeps its spacing slot.
                    val estado = when (reissue.oldCoinReadable) {
                        true -> "El chip sigue sano y la moneda se lee. Reemitir solo hace falta si la correa o el cierre estan rotos."
                        false -> "El chip contesta pero su contenido ya no vale. Es el caso para el que existe la reemision."
                        null -> ""
                    }
                    Text(
                        text = estado,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = 14.sp,
                        ),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Motivo",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = 13.sp,
                        ),
                    )
                    OutlinedTextField(
                        value = reissue.reason,
                        // The reason is capped at 60 characters
                        onValueChange = { onReasonChange(it.take(60)) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Ej.: correa rota") },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surface,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                            unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                        ),
                    )
                }

                MessageBanner(
                    text = "Hace falta conexion: el saldo lo dice el servidor, no la moneda. Al autorizar, la moneda antigua queda bloqueada aunque aparezca despues.",
                    tone = BannerTone.WARNING,
                )

                // The error banner appears only when reissue.error is non-null and sits under the
                // warning, so clearing the error is up to whoever updates state.
                reissue.error?.let { MessageBanner(text = it, isError = true) }
            } else {
                // ── Paso 2: saldo autorizado; esperar la moneda nueva en blanco ──
                OrgPanel {
                    OrgPanelRow("Moneda antigua", reissue.oldUid, divider = false)
                    // authorizedBalance is already smart-cast to non-null in this branch, so it
                    // can go straight to Money.format.
                    OrgPanelRow("Saldo a trasladar", Money.format(authorizedBalance), divider = true)
                    // The status text is fixed and does not come from state; it is shown whenever
                    // a balance has been authorized.
                    OrgPanelRow("Estado", "BLOQUEADA", divider = true)
                }
                MessageBanner(
                    text = "Acerca ahora una moneda EN BLANCO. Se grabara con este saldo y quedara enlazada a la antigua en el registro.",
                )
            }
        }

        BottomActions {
            if (authorizedBalance == null) {
                // busy is checked first, so while the balance request runs it hides every action
                // except VOLVER, which prevents a second authorize or capture.
                if (reissue.busy) {
                    BusyIndicator("Consultando el saldo en el servidor...")
                } else if (reissue.oldUid.isBlank()) {
                    // Only the label reacts to a pending CaptureOldCoin; the button stays
                    // clickable and calls onCapture again if tapped while waiting.
                    BigButton(
                        text = if (state.pending == PendingOperation.CaptureOldCoin) {
                            "ESPERANDO LA PULSERA..."
                        } else {
                            "LEER LA PULSERA ROTA"
                        },
                        onClick = onCapture,
                    )
                } else {
                    BigButton(text = "AUTORIZAR", onClick = onAuthorize)
                    // Re-reading reuses onCapture, so capturing again is the way to replace a
                    // wrongly read UID before authorizing.
                    SecondaryButton(text = "LEER OTRA PULSERA", onClick = onCapture)
                }
            } else {
                // Step two offers no re-capture or authorize button, so after authorization the
                // only actions are writing the new coin or going back.
                BigButton(text = "GRABAR LA NUEVA MONEDA", onClick = onWrite)
            }
            // VOLVER is rendered in every branch, including while busy.
            SecondaryButton(text = "VOLVER", onClick = onBack)
        }
    }
}
