/*
 * Shows a receipt's text in a dialog with a monospace font that scrolls when taller than the
 * dialog. Both the CERRAR button and a dismiss request call onDismiss, and that callback alone
 * decides when the dialog goes away.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

/** Lo que habría salido por la impresora simulada, hasta que se cierra. */
@Composable
fun SimulatedReceiptDialog(text: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("CERRAR") } },
        title = { Text("TIQUE SIMULADO") },
        text = { Text(text, fontFamily = FontFamily.Monospace, modifier = Modifier.verticalScroll(rememberScrollState())) },
    )
}
