/*
 * Shows a Compose confirmation dialog for an entered amount that a SmallAmountPrompt marks as
 * unusual, offering its likely alternative. The confirm button runs onConfirm, and every other way
 * out runs onDismiss.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.ui.SmallAmountPrompt

/**
 * Aviso de error de tecleo: el importe es raro para una consumición (demasiado pequeño o
 * demasiado grande). "Sí" lo acepta; "Volver" cancela para que el usuario lo reescriba.
 */
@Composable
fun SmallAmountDialog(
    prompt: SmallAmountPrompt,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Both amounts are formatted from cents once and reused in the title, the button and the body
    // text, so every place shows the same text.
    val amount = Money.format(prompt.amountCents)
    val likely = Money.format(prompt.likelyCents)
    // Only the TOO_LARGE kind gets the high-amount wording; any other kind falls to the very-small
    // wording.
    val tooLarge = prompt.kind == SmallAmountPrompt.Kind.TOO_LARGE
    // onDismissRequest is wired to onDismiss, so closing the dialog without pressing a button acts
    // like VOLVER and never confirms.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            DialogoBoton("SÍ, ${prompt.verb.uppercase()} $amount", onClick = onConfirm)
        },
        dismissButton = {
            DialogoBoton("VOLVER", onClick = onDismiss)
        },
        title = { DialogoTitulo("¿$amount?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    if (tooLarge) {
                        "Vas a ${prompt.verb} $amount. Es un importe alto para una consumición."
                    } else {
                        "Vas a ${prompt.verb} $amount. Es un importe muy pequeño."
                    },
                    style = dialogoCuerpo(),
                )
                // Suggests retyping likelyCents; for the too-large case, the hint blames a missing
                // comma.
                Text(
                    if (tooLarge) {
                        "Si querías ${prompt.verb} $likely, te falta la coma: teclea $likely."
                    } else {
                        "Si querías ${prompt.verb} $likely, vuelve y teclea $likely."
                    },
                    style = dialogoCuerpo(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        shape = DialogoShape,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    )
}
