/*
 * Renders the coin activation screen from a single UiState snapshot and keeps no state of its own.
 * A fixed header shows the title and, in test mode, a badge. Below it, a scrollable middle block
 * stacks parts that each depend on their own UiState flags: the demo warning, the success card,
 * the session counter, the error banner, the foreign coin card, the removal prompt, and either the
 * busy indicator or the idle NFC prompt. The bottom action reads initializedInBatch and reports
 * back only through onDone or onBack. Fila and Marca build the success card, and HaloNfc draws the
 * idle prompt.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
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
import com.drabenia.nfccoin.ui.components.NfcWaves
import com.drabenia.nfccoin.ui.components.SecondaryButton
import com.drabenia.nfccoin.ui.components.TestCoinBadge

/**
 * Alta (activación) de monedas. El contador de la sesión sale con etiqueta:
 * "Contador monedas : 3". Se cierra con HECHO si se activó alguna, o VOLVER si no.
 */
@Composable
fun InitializeScreen(
    state: UiState,
    onDone: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only PendingOperation.InitializeTest switches to the test title and badge; any other pending
    // value, null included, shows the normal coin title.
    val test = state.pending == PendingOperation.InitializeTest
    Column(modifier.fillMaxSize().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            if (test) "ACTIVAR PULSERA DE PRUEBA" else "ACTIVAR MONEDA",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.headlineMedium
        )
        // Distintivo de prueba: no se confunde una pulsera de prueba con una moneda real.
        if (test) TestCoinBadge(
            "PRUEBA · no cuenta en las cifras · no vale cuando empiece el evento",
            Modifier.fillMaxWidth().padding(top = 8.dp)
        )

        // Centrado de bloque: con tarjeta de éxito o de moneda ajena, crece desde
        // arriba; si no, el contenido queda centrado.
        val centrado = (state.outcome == null && state.foreignCoin == null)
        // weight(1f) gives this column all the height left after the header and BottomActions, so
        // the buttons stay pinned at the bottom while long content, such as a foreign card plus
        // banners, scrolls inside. spacedBy keeps a 14dp gap and applies the centred or top
        // alignment chosen in centrado.
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(top = 12.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp, if (centrado) Alignment.CenterVertically else Alignment.Top),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The demo warning does not depend on any other flag, so it stays first even above a
            // success or foreign coin card.
            if (state.demoMode) {
                MessageBanner(
                    "Demostracion: los dispositivos que des de alta aqui quedaran INSERVIBLES cuando este telefono se de de alta de verdad. " +
                        "Sacrifica dos o tres, no la caja.",
                    tone = BannerTone.WARNING
                )
            }
            // Resultado aprobado: tarjeta de éxito con "Activada correctamente · Saldo · Evento".
            state.outcome?.takeIf { state.error == null && state.foreignCoin == null }?.let { out ->
                val tinta = MaterialTheme.colorScheme.onSecondary
                // The takeIf guard hides a stored outcome whenever an error or a foreign coin is
                // present, so a stale success card never sits next to a failure.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(28.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondary,
                        contentColor = tinta
                    )
                ) {
                    Column(
                        Modifier.padding(horizontal = 18.dp, vertical = 20.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The check is drawn in tinta, the same onSecondary colour as the
                            // text, so it matches the card contents.
                            Marca(tinta, Modifier.size(28.dp))
                            Text(
                                "Activada correctamente",
                                style = MaterialTheme.typography.titleLarge
                                    .copy(fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.2).sp)
                            )
                        }
                        // Padding comes both before and after the background: the top 14dp stays
                        // outside the 10% tint, and the inner 16/6dp sits inside the rounded
                        // panel.
                        Column(
                            modifier = Modifier
                                .padding(top = 14.dp)
                                .fillMaxWidth()
                                .background(tinta.copy(alpha = 0.10f), RoundedCornerShape(20.dp))
                                .padding(horizontal = 16.dp, vertical = 6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // newBalanceCents is the balance after activation, in cents;
                            // Money.format turns it into the display text.
                            Fila("Saldo", Money.format(out.newBalanceCents), tinta)
                            HorizontalDivider(color = tinta.copy(alpha = 0.12f))
                            // ifBlank also catches whitespace-only names; for example, a blank
                            // eventName with terminalEventId 7 shows "evento 7".
                            val evento = state.eventName.ifBlank { "evento ${state.terminalEventId}" }
                            Fila("Evento", evento, tinta)
                        }
                    }
                }
            }
            // Contador de la sesión, con etiqueta. Letra de 16 sp, en onSurfaceVariant.
            if (state.initializedInBatch > 0) Text(
                "Contador monedas : ${state.initializedInBatch}",
                modifier = Modifier.align(Alignment.Start),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp)
            )
            // The error banner does not depend on the foreign coin card, so both can appear
            // together.
            state.error?.let { MessageBanner(it, isError = true) }
            // Moneda ajena: tarjeta en colores de error.
            if (state.foreignCoin != null) {
                // A non-null foreignCoin also removes the NFC prompt further down and top-aligns
                // the block through centrado.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(28.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "SIGNO MONETARIO AJENO",
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold)
                        )
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 10.dp),
                            thickness = 2.dp,
                            color = MaterialTheme.colorScheme.onError.copy(alpha = 0.4f)
                        )
                        Text(
                            "No agregues la moneda dañada de nuestro cliente, conserve y etiquete esa moneda en mal estado.\n\n" +
                                "Si tiene una moneda en blanco, agréguela enseguida.\n\n" +
                                "Si no tiene moneda en blanco, no se preocupe... NO sea que se vayan por usted.",
                            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, lineHeight = 21.sp)
                        )
                    }
                }
            }
            // The removal prompt does not depend on busy, so it can appear above the busy
            // indicator.
            if (state.waitingForRemoval) MessageBanner("Retira la moneda del telefono")
            // busy takes precedence. Otherwise the "approach a coin" prompt appears only when no
            // removal is pending and no foreign coin is shown, so the user is never asked for a
            // new coin while one must be dealt with.
            if (state.busy) BusyIndicator("Escribiendo y configurando el tag...")
            else if (!state.waitingForRemoval && state.foreignCoin == null) {
                HaloNfc(Modifier.padding(top = 16.dp))
                Text(
                    "Acerca una moneda\nen blanco",
                    modifier = Modifier.padding(top = 4.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
                )
            }
        }
        // Se cierra con HECHO (o VOLVER si no se activó ninguna)
        BottomActions {
            // Only one of the two buttons is shown: a count of 0 or less gives VOLVER with onBack,
            // and 1 or more gives HECHO with onDone.
            if (state.initializedInBatch > 0)
                BigButton("HECHO", onDone)
            else
                SecondaryButton("VOLVER", onBack)
        }
    }
}

// Etiqueta izquierda · valor derecha (tarjeta de éxito de inicialización).
@Composable
private fun Fila(label: String, value: String, color: Color) {
    // SpaceBetween pushes the label left and the value right; the label's 12dp end padding keeps a
    // gap when the value is long.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is drawn at 80% alpha so it reads as secondary next to the bold value.
        Text(
            label,
            color = color.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp),
            modifier = Modifier.padding(end = 12.dp)
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
            textAlign = TextAlign.End
        )
    }
}

// Marca de éxito dibujada con canvas (sin íconos externos): check de trazo redondeado, en `color` (tinta).
@Composable
private fun Marca(color: Color, modifier: Modifier = Modifier) {
    androidx.compose.foundation.Canvas(modifier = modifier) {
        // Every coordinate, vertical ones included, scales with the width alone, so the drawing
        // assumes a square canvas; the only call here gives 28dp square. For a width of 100px the
        // path runs (20,52) → (42,74) → (82,28) with a 13px stroke.
        val s = size.width
        val path = androidx.compose.ui.graphics.Path().apply {
            moveTo(s * 0.20f, s * 0.52f)
            lineTo(s * 0.42f, s * 0.74f)
            lineTo(s * 0.82f, s * 0.28f)
        }
        // Round caps and joins soften the two ends and the corner of the check.
        drawPath(
            path,
            color = color,
            style = androidx.compose.ui.graphics.drawscope.Stroke(
                width = s * 0.13f,
                cap = androidx.compose.ui.graphics.StrokeCap.Round,
                join = androidx.compose.ui.graphics.StrokeJoin.Round
            )
        )
    }
}

// Marca de "acerca la moneda": círculo con halo en el color primario y el logo NFC.
@Composable
private fun HaloNfc(modifier: Modifier = Modifier) {
    // The order of the modifier chain builds the halo. The first 10% background fills the full
    // 140dp circle. The 14dp padding then shrinks the area to 112dp, where the 3dp border and the
    // 18% fill draw the inner disc, leaving a pale ring outside it.
    val acento = MaterialTheme.colorScheme.primary
    Box(
        modifier = modifier
            .size(140.dp)
            .background(acento.copy(alpha = 0.10f), CircleShape)
            .padding(14.dp)
            .border(3.dp, acento, CircleShape)
            .background(acento.copy(alpha = 0.18f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // NfcWaves is drawn at 52dp in the same primary accent and centred by contentAlignment.
        NfcWaves(Modifier.size(52.dp), acento)
    }
}
