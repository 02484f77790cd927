package com.drabenia.nfccoin.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.ui.OperationOutcomeUi
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BigButton
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.NfcWaves
import com.drabenia.nfccoin.ui.components.SecondaryButton
import com.drabenia.nfccoin.ui.theme.LocalDarkTheme
import kotlin.math.roundToLong

/**
 * Pantalla de toque: mientras [UiState.busy] pide mantener la moneda apoyada y con
 * [UiState.waitingForRemoval] avisa de que hay que retirarla. El título y la instrucción los da
 * el llamador.
 */
@Composable
fun TapScreen(
    state: UiState,
    title: String,
    instruction: String,
    subtitle: String?,
    onDone: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    doneLabel: String = "HECHO",
    backLabel: String = "CANCELAR",
) {
    Column(modifier.fillMaxSize().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.fillMaxWidth())
        // With a result, content aligns to the top so the card and its banners stay in view.
        // Otherwise it is centred.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp, if (state.outcome != null) Alignment.Top else Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.displayLarge, modifier = Modifier.fillMaxWidth())
            if (state.error != null) MessageBanner(state.error, isError = true)
            // Busy takes precedence over a result, so no outcome card is shown while an operation
            // is in progress.
            when {
                state.busy -> BusyIndicator("Procesando... no retires la moneda")
                state.outcome != null -> OutcomeCard(state.outcome)
                else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Qué se va a cargar, a la vista mientras se apoya la moneda.
                    if (!state.cart.isEmpty) {
                        Text(state.cart.describe(), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    NfcHalo(Modifier.padding(top = 28.dp))
                    Text(instruction, style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold), textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 24.dp))
                }
            }
            if (state.info != null) MessageBanner(state.info)
            // This banner is independent of busy, so it can appear alongside any content state.
            if (state.waitingForRemoval) MessageBanner("Retira la moneda del telefono")
        }
        // The done button appears only once there is a result. Until then, only going back is
        // offered.
        BottomActions { if (state.outcome != null) BigButton(doneLabel, onDone) else SecondaryButton(backLabel, onBack) }
    }
}

/** Resultado en una tarjeta sobre el color secundario. Parte del 88% y hace *spring* a tamaño
 * completo con un poco de rebote, mientras va apareciendo. */
@Composable
private fun OutcomeCard(outcome: OperationOutcomeUi) {
    val tint = MaterialTheme.colorScheme.secondary
    val onTint = MaterialTheme.colorScheme.onSecondary
    // Keyed on the outcome, so each new outcome starts again from 88% and replays the entrance.
    val scale = remember(outcome) { Animatable(0.88f) }
    // A damping ratio of 0.5 is underdamped, which causes the brief overshoot beyond full size
    // before it settles.
    LaunchedEffect(outcome) { scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f)) }
    // The alpha follows the scale: 0.88 gives 0, 1.0 gives 1, and 0.94 gives 0.5. The spring
    // overshoots past 1, so the alpha is clamped to the 0 to 1 range.
    Card(
        Modifier.fillMaxWidth().graphicsLayer { scaleX = scale.value; scaleY = scale.value; alpha = ((scale.value - 0.88f) / 0.12f).coerceIn(0f, 1f) },
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = tint, contentColor = onTint),
    ) {
        // Dentro de la tarjeta, los roles de texto y de error se resuelven sobre el secundario.
        MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(
            onSecondaryContainer = onTint,
            onSurfaceVariant = onTint.copy(alpha = 0.72f),
            error = if (LocalDarkTheme.current) Color(0xFF6E0A0D) else Color(0xFFFFD6D6),
        )) {
            OutcomeCardContent(outcome)
        }
    }
}

/** El saldo sube o baja contando de `from` a `now`. */
@Composable
internal fun AnimatedBalance(from: Long, now: Long) {
    // Keyed on both values, so a new pair restarts the count from `from`. The animation runs in
    // Float, and each frame shows the rounded amount.
    val value = remember(from, now) { Animatable(from.toFloat()) }
    // Waits 120 ms, then counts for 620 ms.
    LaunchedEffect(from, now) { value.animateTo(now.toFloat(), tween(620, 120, FastOutSlowInEasing)) }
    Text(Money.format(value.value.roundToLong()), style = MaterialTheme.typography.displayLarge)
}

/** La marca del resultado: el círculo se cierra y después la marca se dibuja a lo largo de su
 * trazo. Ambos gestos salen de un mismo progreso 0→1 dibujado en un `Canvas`. */
@Composable
internal fun SuccessMark(color: Color, modifier: Modifier = Modifier) {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(620, easing = FastOutSlowInEasing)) }
    Canvas(modifier) {
        // The stroke width is 9% of the shorter side, so it scales with the canvas.
        val stroke = size.minDimension * 0.09f
        // El trazo cae entero dentro del lienzo.
        val inset = stroke / 2f
        // El círculo se cierra en el primer tramo...
        val arc = (progress.value / 0.55f).coerceAtMost(1f) * 360f
        // The arc starts at -90°, which is the top, and sweeps clockwise. Its size is shrunk by
        // the stroke width to match the inset.
        drawArc(color, -90f, arc, useCenter = false, topLeft = Offset(inset, inset), size = Size(size.width - stroke, size.height - stroke), style = Stroke(stroke, cap = StrokeCap.Round))
        // ...y la marca se traza desde su extremo izquierdo: dos tramos rectos (bajada al vértice
        // y subida), recortados por su longitud total. Un `Path` porque se parte por longitud.
        val tick = ((progress.value - 0.45f) / 0.55f).coerceIn(0f, 1f)
        // The tick starts at progress 0.45, so it overlaps the end of the circle. At 0.5 about 9%
        // of its length is drawn. While the tick is 0, nothing is built or drawn.
        if (tick > 0f) {
            val mark = Path().apply {
                moveTo(size.width * 0.29f, size.height * 0.52f)
                lineTo(size.width * 0.44f, size.height * 0.68f)
                lineTo(size.width * 0.72f, size.height * 0.34f)
            }
            val meter = PathMeasure().apply { setPath(mark, forceClosed = false) }
            val drawn = Path()
            // Takes the leading part of the path, from its start up to the current fraction of its
            // total length.
            meter.getSegment(0f, meter.length * tick, drawn, startWithMoveTo = true)
            drawPath(drawn, color, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

/** El indicador de estar listos para tocar: un halo traslúcido, un aro y, dentro, otro disco
 * traslúcido con las ondas NFC, todo en el color primario del tema. */
@Composable
private fun NfcHalo(modifier: Modifier = Modifier) {
    val accent = MaterialTheme.colorScheme.primary
    // Modifier order matters here. The faint halo fills the full 140 dp, and the ring and inner
    // disc sit inside the 14 dp padding, at 112 dp.
    Box(
        modifier
            .size(140.dp)
            .background(accent.copy(alpha = 0.10f), CircleShape)
            .padding(14.dp)
            .border(3.dp, accent, CircleShape)
            .background(accent.copy(alpha = 0.18f), CircleShape),
        contentAlignment = Alignment.Center,
    ) { NfcWaves(Modifier.size(52.dp), accent) }
}
