/*
 * Draws a Compose keypad whose keys call back into the caller and hold no state of their own.
 * Numpad lays out the rows of keys and Tecla draws each one as an outlined button, so a tap goes
 * straight from that button's onClick to the matching callback.
 */
package com.drabenia.nfccoin.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless keypad: each key only reports itself, the caller keeps the text. Digits 1-9 in three
 * rows, then clear, 0 and backspace; the decimal separator key shows only when [onSeparator] is
 * given.
 */
@Composable
fun Numpad(
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onSeparator: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each inner list is one visual row, so the order of the numbers here is the order of the
        // keys on screen, left to right and top to bottom.
        for (fila in listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9))) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pass of the loop binds its own d, so the key labelled 7 calls onDigit(7)
                // and not the last value of the loop. Weight 1f splits the row's width evenly
                // among its three keys.
                for (d in fila) Tecla(d.toString(), Modifier.weight(1f)) { onDigit(d) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Tecla("C", Modifier.weight(1f), onClear)
            // With the separator, the bottom row holds four keys at a quarter of the width each.
            // Without it, the row holds three keys at a third each, the same width as the digit
            // keys above.
            if (onSeparator != null) Tecla(",", Modifier.weight(1f), onSeparator)
            Tecla("0", Modifier.weight(1f)) { onDigit(0) }
            Tecla("⌫", Modifier.weight(1f), onDelete)
        }
    }
}

/**
 * Draws one key as an outlined button 60 dp tall with a bold label. Its width comes only from the
 * modifier the caller passes, so keys stretch through Modifier.weight.
 */
@Composable
private fun Tecla(text: String, modifier: Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(60.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Text(text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}
