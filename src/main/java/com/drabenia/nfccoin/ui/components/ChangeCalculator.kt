/*
 * Shows how much change is due for a fixed total. The quick bill buttons and the decimal text
 * field both write the same text state. On each recomposition, parseCents turns that text into
 * cents, and the result column compares those cents with totalCents to show the change, the amount
 * still missing, or a dash. Because the state is keyed on totalCents, a new total clears the
 * entry. parseCents stands on its own and accepts either a comma or a dot as the decimal
 * separator.
 */
package com.drabenia.nfccoin.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.drabenia.nfccoin.core.Money
import java.math.RoundingMode

/**
 * Calculadora de cambio.
 *
 * El total a cobrar se recibe en céntimos. El usuario escribe el importe
 * entregado en euros o pulsa un billete rápido; el componente muestra el
 * cambio en tiempo real. Es una función pura sobre el input.
 */
@Composable
fun ChangeCalculator(
    totalCents: Long,
    modifier: Modifier = Modifier,
) {
    // El importe entregado se reinicia cuando cambia el total.
    var input by remember(totalCents) { mutableStateOf("") }
    // The text is parsed again on every recomposition, so the result always follows the current
    // text without keeping a second state for cents.
    val cents = parseCents(input)

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Fila de billetes rápidos — compactos, no llenan la altura.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each button replaces the whole entry with a number of whole euros. For example,
            // tapping 20 sets the text to "20", which parses to 2000 cents.
            listOf(5L, 10L, 20L, 50L).forEach { euros ->
                OutlinedButton(
                    onClick = { input = euros.toString() },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    shape = RoundedCornerShape(50),
                    contentPadding = PaddingValues(4.dp),
                ) { Text("$euros €", style = MaterialTheme.typography.labelLarge) }
            }
        }
        // Input + resultado en una sola fila.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only digits, commas and dots pass the filter, so a sign or letter can never be
            // typed, and take(8) caps the length. Pasting "12a,50" keeps "12,50". Text with
            // several separators still passes here and is rejected later by parseCents.
            OutlinedTextField(
                value = input,
                onValueChange = { nuevo ->
                    input = nuevo.filter { it.isDigit() || it == ',' || it == '.' }.take(8)
                },
                modifier = Modifier.weight(1f),
                label = { Text("Entregado") },
                suffix = { Text("€") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                // The null case must come first, because the comparisons below only compile once
                // cents is known to be non-null.
                when {
                    cents == null -> {
                        Text(
                            text = "CAMBIO",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = "—",
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    }
                    // Equality counts as fully paid. With a total of 1250 and "12,50" typed, cents
                    // is 1250 and Money.format receives 0.
                    cents >= totalCents -> {
                        Text(
                            text = "CAMBIO",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = Money.format(cents - totalCents),
                            style = MaterialTheme.typography.headlineSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    else -> {
                        // The amount handed over is below the total. With a total of 1250 and "10"
                        // typed, cents is 1000 and Money.format receives 250 as the shortfall.
                        Text(
                            text = "FALTAN",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.error,
                        )
                        Text(
                            text = Money.format(totalCents - cents),
                            style = MaterialTheme.typography.headlineSmall,
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Convierte un texto con coma/punto decimales a céntimos, redondeando
 * (HALF_UP) a 2 decimales. Devuelve null si el texto está vacío o no es
 * un número válido.
 */
fun parseCents(texto: String): Long? {
    // Replacing the comma first lets "3,5" and "3.5" both become 350 cents.
    val normalizado = texto.replace(',', '.')
    // An empty entry gives null, which the calculator shows as a dash.
    if (normalizado.isBlank()) return null
    // Mixed separators such as "1.2,3" turn into "1.2.3" and return null here, so the dash is
    // shown.
    if (normalizado.count { it == '.' } > 1) return null
    // Anything BigDecimal cannot read, such as a lone ".", also ends as null.
    val eur = normalizado.toBigDecimalOrNull() ?: return null
    // movePointRight(2) turns euros into cents, then HALF_UP rounds to a whole cent. For example,
    // "1,005" gives 100.5 and rounds to 101, while "0,004" gives 0.4 and rounds to 0.
    return eur.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toLong()
}
