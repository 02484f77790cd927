/*
 * Builds the body of the success card for one finished operation from an OperationOutcomeUi,
 * choosing each block by outcome.type. A header with the success mark and headline comes first,
 * then optional blocks: the coin id, the test-coin badge, the new-wristband pill and the detail
 * text. ENTITLE then shows only its warnings. Every other type gets a tinted panel of info rows,
 * then either the refund hand-over block or the animated resulting balance, then the counter and
 * warnings. Nothing is kept between recompositions, so each element is recomputed from the outcome
 * every time.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.domain.OperationType
import com.drabenia.nfccoin.ui.OperationOutcomeUi
import com.drabenia.nfccoin.ui.components.InfoRow
import com.drabenia.nfccoin.ui.components.TestCoinBadge
import com.drabenia.nfccoin.ui.successHeadline

// -----------------------------------------------------------------------
// Bloque de éxito: icono tipado + encabezado de color + info-rows.
// -----------------------------------------------------------------------

@Composable
internal fun OutcomeCardContent(outcome: OperationOutcomeUi) {
    Column(
        modifier = Modifier.padding(20.dp),
    ) {
        // Cabecera con icono tipado + título de éxito.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The mark is drawn for every operation type and always uses onSecondaryContainer, so
            // the header looks the same whatever the outcome.
            SuccessMark(
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                modifier = Modifier.size(32.dp),
            )
            Text(
                text = outcome.type.successHeadline,
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold),
            )
        }
        // Credito/reembolso/debito se muestran sin moneda.
        val creditOrRefund = outcome.type == OperationType.CREDIT ||
            outcome.type == OperationType.REFUND
        // These two flags drive most branches below. The coin line, the detail text and the
        // counter all check them.
        val isDebit = outcome.type == OperationType.DEBIT
        // The coin id line shows only for types that are not CREDIT, REFUND or DEBIT. For example,
        // READ or ENTITLE shows "Moneda " followed by coinIdText.
        if (!creditOrRefund && !isDebit) Text(
            "Moneda ${outcome.coinIdText}",
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        // The test-coin and activation flags are checked separately, so both badges can appear
        // together, stacked in this order.
        if (outcome.testCoin) {
            TestCoinBadge(modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
        }
        if (outcome.coinActivated) {
            Text(
                text = "PULSERA NUEVA ACTIVADA",
                modifier = Modifier
                    .padding(top = 8.dp, bottom = 4.dp)
                    .background(Color(0xFF2A2A2A), RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color(0xFFD4D4D4),
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.5.sp,
            )
        }
        // Detail solo si no es credito/reembolso.
        val detail = if (creditOrRefund) null else outcome.detail
        // For CREDIT and REFUND, detail is forced to null, so outcome.detail is never shown even
        // when it is set.
        if (detail != null) {
            Text(
                text = detail,
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // ENTITLE skips the panel, the balances and the counter. Its warnings have no top padding,
        // unlike the ones at the end of the other branch.
        if (outcome.type == OperationType.ENTITLE) {
            outcome.rollbackWarning?.let { warning ->
                Text(
                    text = "AVISO: $warning",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            outcome.ledgerWarning?.let { warning ->
                Text(
                    text = "AVISO: $warning",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            // Filas informativas — Saldo anterior / Importe cobrado.
            Column(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.08f), RoundedCornerShape(18.dp))
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            ) {
                // REFUND: la pulsera queda retirada, no se muestra el saldo anterior.
                if (outcome.type != OperationType.REFUND) {
                    // For REFUND the previous balance is left out, so a refund panel with no
                    // breakdown rows ends up empty apart from its padding and tint.
                    InfoRow("Saldo anterior", Money.format(outcome.previousBalanceCents))
                }
                // Filas de desglose: no aplican a READ ni a REFUND.
                if (outcome.type != OperationType.READ && outcome.type != OperationType.REFUND) {
                    // Only types other than READ and REFUND reach this point. DEBIT and CREDIT get
                    // their own labels, and any other type falls back to "Importe".
                    val label = when (outcome.type) {
                        OperationType.DEBIT -> "Importe cobrado"
                        OperationType.CREDIT -> "Recarga"
                        else -> "Importe"
                    }
                    // amountCents is shown as is. The fee, if any, gets its own row below and is
                    // not subtracted here.
                    InfoRow(label, Money.format(outcome.amountCents))
                    if (outcome.coinFeeCents > 0) {
                        // The fee row appears only when coinFeeCents is positive. A minus sign is
                        // put in front of the formatted amount so it reads as a deduction. For
                        // example, 150 cents shows as the minus sign followed by
                        // Money.format(150).
                        InfoRow("Dispositivo", "− ${Money.format(outcome.coinFeeCents)}")
                    }
                }
            }
            // REFUND: bloque "entregar al cliente" — importe a reembolsar + desglose por
            // metodo, y aviso de que la pulsera queda retirada del evento.
            if (outcome.type == OperationType.REFUND) {
                Text(
                    "ENTREGAR AL CLIENTE",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 12.dp),
                )
                // The refund amount counts up from zero, so the animation shows what to hand over
                // rather than a change in balance.
                AnimatedBalance(from = 0L, now = outcome.amountCents)
                // If refundSplit is null, no breakdown by method is shown. Otherwise each method
                // row appears only when its part is positive, so a refund made all in cash shows
                // just "En efectivo".
                outcome.refundSplit?.let { split ->
                    if (split.cashCents > 0) InfoRow("En efectivo", Money.format(split.cashCents))
                    if (split.cardCents > 0) InfoRow("Con tarjeta", Money.format(split.cardCents))
                    if (split.onlineCents > 0) InfoRow("Vale online (automatico)", Money.format(split.onlineCents))
                }
                Text(
                    "Dispositivo retirado: ya no se puede usar en este evento.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            } else {
                Text(
                    "Saldo resultante",
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp),
                    modifier = Modifier.padding(top = 16.dp),
                )
                // The balance animates from the previous balance to the new one. For a debit, for
                // instance, the number counts down by the amount charged.
                AnimatedBalance(
                    from = outcome.previousBalanceCents,
                    now = outcome.newBalanceCents,
                )
            }
            if (!creditOrRefund && !isDebit) {
                // The counter is shown for the same types that show the coin id line, such as
                // READ.
                InfoRow("Contador", outcome.counter.toString())
            }

            // Both warnings are independent, so either one, both or neither can appear. They
            // follow the balance block and each has top padding.
            outcome.rollbackWarning?.let { warning ->
                Text(
                    text = "AVISO: $warning",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            outcome.ledgerWarning?.let { warning ->
                Text(
                    text = "AVISO: $warning",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}
