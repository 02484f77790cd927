/*
 * Builds a courtesy-reason picker on top of the package's shared dialog pieces (title, body style,
 * button, shape), so it matches the other dialogs. The dialog keeps no state of its own, and the
 * caller decides when to show or hide it.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drabenia.nfccoin.data.db.CourtesyReason
import com.drabenia.nfccoin.ui.components.SecondaryButton

/**
 * Diálogo que pregunta por qué se recarga sin efectivo ni tarjeta (cortesía): un botón por cada
 * motivo, que se entrega a [onSelect]; CANCELAR llama a [onDismiss].
 */
@Composable
fun CourtesyReasonDialog(
    onSelect: (CourtesyReason) -> Unit,
    onDismiss: () -> Unit,
) {
    // Back press or a tap outside goes to onDismiss, the same as CANCELAR. confirmButton stays
    // empty because tapping a reason is the only way to confirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogoTitulo("Cortesía") },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("¿Por qué se recarga sin efectivo ni tarjeta?", style = dialogoCuerpo(),
                    modifier = Modifier.padding(bottom = 4.dp))
                // Buttons follow the enum's declaration order, each labelled with its uppercased
                // wireValue, so a new CourtesyReason entry adds a button with no change here.
                CourtesyReason.entries.forEach { reason ->
                    SecondaryButton(
                        text = reason.wireValue.uppercase(),
                        onClick = { onSelect(reason) }
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { DialogoBoton("CANCELAR", onDismiss) },
        shape = DialogoShape,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp
    )
}
