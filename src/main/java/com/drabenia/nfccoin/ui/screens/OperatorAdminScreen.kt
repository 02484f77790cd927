/*
 * Renders a two-step screen for retiring a staff member: first a list of the operators in UiState,
 * then a confirmation view for the chosen one. The selection is not held here. onSelect reports an
 * id, or null to clear it, and each recomposition finds the target again by matching
 * state.operatorToRetire against state.operators. The body scrolls inside a weighted column so the
 * bottom action bar stays in view, and the error and info banners appear above whichever branch
 * applies.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BigButton
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton

/**
 * Baja de personal: primero se elige a quién y después se confirma.
 */
@Composable
fun OperatorAdminScreen(
    state: UiState,
    onSelect: (Long?) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // target is null both when nothing is selected and when operatorToRetire holds an id that is
    // absent from the list. In either case the screen falls back to the list. If ids repeat, find
    // returns the first match.
    val target = state.operators.find { it.id == state.operatorToRetire }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("DAR DE BAJA", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.headlineMedium)
        // weight(1f) gives the scrolling area only the height left between the heading and
        // BottomActions. A long list therefore scrolls rather than pushing the action bar off
        // screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            // La lista se centra; el detalle del elegido va arriba.
            verticalArrangement = Arrangement.spacedBy(
                12.dp,
                if (target == null) Alignment.CenterVertically else Alignment.Top,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The banners sit before the branch choice, so they show in every case, including the
            // empty-list message.
            state.error?.let { MessageBanner(text = it, isError = true) }
            state.info?.let { MessageBanner(text = it) }
            when {
                // This is tested first, because with no operators target cannot be found anyway.
                // Its back button lives inside the body, since the bottom bar is skipped when the
                // list is empty.
                state.operators.isEmpty() -> {
                    MessageBanner("Este terminal no tiene lista de personal. Se da de alta desde el panel del evento.")
                    SecondaryButton("VOLVER", onBack)
                }
                target == null -> {
                    Text(
                        "A quien",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    for (operator in state.operators) {
                        // The label is the name alone when role is null. Otherwise it is the name,
                        // two spaces, a middle dot, two spaces, then the role's homeProfile label.
                        BigButton(
                            text = operator.role?.let { "${operator.name}  ·  ${it.homeProfile.label}" }
                                ?: operator.name,
                            onClick = { onSelect(operator.id) },
                        )
                    }
                }
                else -> {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The chosen name is drawn as a rounded surface card, so it reads as the
                        // subject of the confirmation text below.
                        Text(
                            text = target.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(24.dp))
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontSize = 20.sp,
                                fontWeight = FontWeight.ExtraBold,
                            ),
                        )
                        Text(
                            "Su clave dejara de abrir turno. Lo que ya haya cobrado se queda registrado a su nombre.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp),
                        )
                        Text(
                            "Los terminales sin cobertura la aceptaran hasta que sincronicen.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp),
                        )
                    }
                }
            }
        }
        // The condition matches the empty-list branch above, so each state shows exactly one way
        // back.
        if (state.operators.isNotEmpty()) {
            BottomActions {
                if (target == null) {
                    // Sin selección solo cabe volver.
                    SecondaryButton("VOLVER", onBack)
                } else {
                    // Disabling while state.busy is true blocks a repeat confirm until the state
                    // clears it. The error-coloured text and border mark the action as
                    // destructive.
                    BigButton(
                        text = "DAR DE BAJA",
                        onClick = onConfirm,
                        enabled = !state.busy,
                        containerColor = MaterialTheme.colorScheme.surface,
                        contentColor = MaterialTheme.colorScheme.error,
                        borderColor = MaterialTheme.colorScheme.error,
                    )
                    // Cancel passes null instead of calling onBack. That clears operatorToRetire
                    // and returns the screen to the list rather than leaving it.
                    SecondaryButton("CANCELAR", onClick = { onSelect(null) })
                }
            }
        }
    }
}
