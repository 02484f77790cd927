/*
 * Shows the operator PIN prompt, driven by the `operatorPrompt` slice of `UiState` together with
 * the operator list and the active profile. If no operators are configured, it shows a warning
 * instead of asking for a PIN. Otherwise it shows the masked PIN, any error, and either a busy
 * indicator or a numpad. The numpad never edits state itself: each key passes the whole new PIN
 * back to the caller through `onDigit`.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BigButton
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.Numpad
import com.drabenia.nfccoin.ui.components.SecondaryButton

@Composable
fun OperatorScreen(
    state: UiState,
    onDigit: (String) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val prompt = state.operatorPrompt
    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A non-null `forProfile` titles the screen with that profile's label; without one, the
        // screen is opening a shift.
        if (prompt.forProfile != null) {
            Text(
                prompt.forProfile.label.uppercase(),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            Text(
                "ABRIR TURNO",
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // `weight(1f)` gives this column the height left between the header and the bottom
        // actions, and scrolling keeps the numpad reachable on short screens.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (state.operators.isEmpty()) {
                // Terminal sin lista de operadores: se avisa en vez de pedir una clave.
                MessageBanner(
                    "Este terminal no tiene lista de operadores. Puede seguir " +
                        "cobrando, pero las operaciones quedaran a nombre del telefono " +
                        "y no de una persona.",
                )
                SecondaryButton("VOLVER", onBack)
            } else {
                // Shows one bullet per entered character, so "1234" becomes "••••". An empty PIN
                // shows the placeholder text instead.
                val shownPin = "•".repeat(prompt.pin.length).ifEmpty { "Clave de acceso" }
                Text(
                    shownPin,
                    style = if (prompt.pin.isEmpty()) {
                        MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    } else {
                        MaterialTheme.typography.displayMedium.copy(letterSpacing = 8.sp, fontSize = 38.sp)
                    },
                    color = if (prompt.pin.isEmpty()) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
                )
                prompt.error?.let { MessageBanner(it, isError = true) }
                if (prompt.busy) {
                    BusyIndicator("Comprobando...")
                } else {
                    // `onDigit` receives the full replacement PIN, not a single digit. With pin
                    // "12", pressing 3 sends "123", delete sends "1", and clear sends "".
                    Numpad(
                        onDigit = { onDigit(prompt.pin + it) },
                        onDelete = { onDigit(prompt.pin.dropLast(1)) },
                        onClear = { onDigit("") },
                    )
                }
            }
        }
        // `&&` binds tighter than `||`, so the bar renders when ENTRAR or VOLVER will appear,
        // never as an empty bar.
        if (state.operators.isNotEmpty() && !prompt.busy || state.activeProfile != null) {
            BottomActions {
                if (state.operators.isNotEmpty() && !prompt.busy) {
                    // Stays disabled until at least four characters are entered. No upper length
                    // limit is applied here.
                    BigButton("ENTRAR", onClick = onConfirm, enabled = prompt.pin.length >= 4)
                }
                // VOLVER appears only when a profile is already active, so there is somewhere to
                // return to.
                if (state.activeProfile != null) {
                    SecondaryButton("VOLVER", onClick = onBack)
                }
            }
        }
    }
}
