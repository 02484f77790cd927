/*
 * Renders a two-button choice of how a top-up is paid, with an optional heading above it. The
 * caller owns the selection: this composable only highlights the option equal to `method` and
 * reports taps through `onSelect`, so the highlight moves only once the caller passes the new
 * value back in. A null `method` means nothing is chosen yet.
 */
package com.drabenia.nfccoin.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drabenia.nfccoin.data.db.PaymentMethod

/**
 * Passing null for `title` drops the heading entirely, while a null `method` shows both buttons
 * unselected.
 */
@Composable
fun PaymentMethodPicker(
    method: PaymentMethod?,
    onSelect: (PaymentMethod) -> Unit,
    modifier: Modifier = Modifier,
    title: String? = "¿Cómo recarga?",
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (title != null) {
            // The heading uses the tertiary color while no method is chosen, as a prompt, and
            // switches to onSurfaceVariant once one is set.
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                color = if (method == null) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only CASH and CARD are offered, left to right in this order; any `method` not in
            // this list leaves every button unselected.
            val opts = listOf(PaymentMethod.CASH, PaymentMethod.CARD)
            for (opt in opts) {
                val active = opt == method
                // Each button takes weight 1f, so the two split the row width evenly. The active
                // one inverts its colors, with an onSurface fill and surface text, and tapping it
                // again still calls `onSelect` with the same value.
                OutlinedButton(
                    onClick = { onSelect(opt) },
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    border = BorderStroke(2.dp, if (active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (active) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.onSurface,
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                ) {
                    // An active CASH button shows "✓ " followed by its label in upper case, and an
                    // inactive one shows the bare upper-case label.
                    Text(
                        text = (if (active) "✓ " else "") + opt.label.uppercase(),
                        style = MaterialTheme.typography.labelLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
