package com.drabenia.nfccoin.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// region Tipografia fluida para textos sobre botones de anchos muy distintos

/**
 * Renderiza [text] como titulo de un boton, en una sola linea, achicando el tamano de letra hasta
 * que QUEPA en el ancho disponible del propio boton (o hasta llegar al tamano minimo).
 *
 * [medirComo] (por defecto [text]) es el string contra el que se mide si cabe.
 */
@Composable
private fun RotuloDeBoton(text: String, base: TextStyle, medirComo: String = text) {
    // BoxWithConstraints exposes the width the button gives its content. The measurement below
    // fits the text to that width, not to the screen.
    BoxWithConstraints {
        val medidor = rememberTextMeasurer()
        // Tamano minimo de letra: por debajo de esto no se sigue achicando.
        val sueloCm = 11f
        var actual = base
        while (true) {
            // This re-measures on every recomposition. If the incoming width were unbounded,
            // nothing would overflow and the base size would be kept.
            val resultado = medidor.measure(
                text = medirComo,
                style = actual,
                softWrap = false,
                maxLines = 1,
                constraints = Constraints(maxWidth = constraints.maxWidth)
            )
            // Solo achica mientras no quepa en el ancho del boton y siga siendo legible.
            if (!resultado.hasVisualOverflow || actual.fontSize.value <= sueloCm) break
            // Each pass multiplies the size by 0.92. Since the floor is above zero, the loop
            // always ends.
            actual = actual.copy(fontSize = actual.fontSize * 0.92f)
        }
        // fillMaxWidth al texto, no solo al Box: el texto necesita su propio ancho declarado para
        // alinearse al centro.
        Text(
            text = text,
            style = actual,
            maxLines = 1,
            softWrap = false,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
// endregion

@Composable
fun BigButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = MaterialTheme.colorScheme.onPrimary,
    borderColor: Color? = null,
    // Rotulo contra el que se mide si el titulo cabe; null = medir el propio [text].
    medirComo: String? = null
) {
    // A 50 percent corner radius makes a pill at any height. The border reuses the same shape so
    // it follows the rounded edge.
    val forma = RoundedCornerShape(50)
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp)
            .then(
                if (borderColor != null) Modifier.border(1.dp, borderColor, forma) else Modifier
            ),
        enabled = enabled,
        shape = forma,
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor)
    ) {
        // Measuring against a longer medirComo picks a size that fits that string, so the shown
        // text can end up smaller than it needs to be.
        RotuloDeBoton(
            text = text,
            medirComo = medirComo ?: text,
            base = MaterialTheme.typography.labelLarge.copy(
                fontSize = 19.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.4.sp
            )
        )
    }
}

@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp),
        enabled = enabled,
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
        // Borde grueso en el color outline para que no se pierda sobre el fondo.
        border = BorderStroke(2.dp, MaterialTheme.colorScheme.outline)
    ) {
        // With no medirComo, the label is measured against its own text. It shrinks from 16sp
        // toward the same floor.
        RotuloDeBoton(
            text = text,
            base = MaterialTheme.typography.labelLarge.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.4.sp
            )
        )
    }
}

/**
 * Aviso con icono, titulo y ayuda opcional. El [tone] decide los colores y el icono; el texto se
 * parte en titulo y ayuda con [partirAviso].
 */
@Composable
fun MessageBanner(
    text: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    tone: BannerTone = if (isError) BannerTone.ERROR else BannerTone.NEUTRAL
) {
    val colors = MaterialTheme.colorScheme
    // WARNING fills with tertiaryContainer and uses tertiary as its accent and border color. The
    // other tones draw the icon and title in the content color.
    val fondo = when (tone) {
        BannerTone.ERROR -> colors.error
        BannerTone.SUCCESS -> colors.secondary
        BannerTone.WARNING -> colors.tertiaryContainer
        BannerTone.OFFLINE, BannerTone.NEUTRAL -> colors.surfaceVariant
    }
    val contenido = when (tone) {
        BannerTone.ERROR -> colors.onError
        BannerTone.SUCCESS -> colors.onSecondary
        BannerTone.WARNING, BannerTone.NEUTRAL -> colors.onSurface
        BannerTone.OFFLINE -> colors.onSurface.copy(alpha = 0.85f)
    }
    // Color del icono y del titulo.
    val acento = if (tone == BannerTone.WARNING) colors.tertiary else contenido

    val (titulo, ayuda) = partirAviso(text)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(fondo, RoundedCornerShape(20.dp))
            .then(
                if (tone == BannerTone.WARNING) {
                    // Only WARNING gets a border. It has the same 20dp radius as the background so
                    // the two line up.
                    Modifier.border(2.dp, colors.tertiary, RoundedCornerShape(20.dp))
                } else Modifier
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icono dibujado sobre un circulo translucido.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(
                    if (tone != BannerTone.ERROR && tone != BannerTone.SUCCESS) acento.copy(alpha = 0.14f)
                    else Color.Black.copy(alpha = 0.12f),
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            BannerIcon(tone, acento, Modifier.size(20.dp))
        }
        // weight(1f) gives the text the remaining width. Long notices wrap instead of pushing the
        // icon out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = titulo,
                color = acento,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, lineHeight = 20.sp),
                fontWeight = FontWeight.Bold
            )
            if (ayuda != null) {
                Text(
                    text = ayuda,
                    color = contenido,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp)
                )
            }
        }
    }
}

/**
 * Parte un aviso en (titulo, ayuda). Reconoce "TITULO\n\nayuda" y "TITULO: ayuda" (con el titulo de
 * 1 a 40 caracteres). Si ninguna forma se reconoce, devuelve todo como titulo sin ayuda.
 */
fun partirAviso(text: String): Pair<String, String?> {
    // Forma "titulo\n\nayuda"
    val doble = text.indexOf("\n\n")
    // A blank line at index 0 is not treated as a separator, and the text falls through to the ":
    // " form. For example, "SIN RED\n\nReintenta" becomes ("SIN RED", "Reintenta"), and
    // "TITULO\n\n" becomes ("TITULO", null).
    if (doble > 0) {
        val head = text.substring(0, doble).trim()
        val body = text.substring(doble + 2).trim()
        return head to body.ifEmpty { null }
    }
    // Forma "titulo: ayuda" con titulo corto
    val i = text.indexOf(": ")
    // The title must be 1 to 40 characters. "Error: tarjeta no leida" splits into ("Error",
    // "tarjeta no leida"). A colon at index 41 or later leaves the whole text as the title.
    if (i in 1..40) {
        val head = text.substring(0, i).trim()
        val body = text.substring(i + 2).trim()
        return head to body.ifEmpty { null }
    }
    // The fallback returns the text untrimmed.
    return text to null
}

/**
 * Icono del banner, dibujado a mano segun el [tone].
 */
@Composable
private fun BannerIcon(tone: BannerTone, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Every coordinate is a fraction of the width and is used for both x and y. This assumes a
        // square canvas, which the 20dp size here provides. The stroke is 11 percent of the width,
        // about 2.2dp at 20dp.
        val w = size.width
        val grosor = w * 0.11f
        val linea = Stroke(width = grosor, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (tone) {
            // Equis.
            BannerTone.ERROR -> {
                drawLine(color, Offset(w * 0.25f, w * 0.25f), Offset(w * 0.75f, w * 0.75f), strokeWidth = w * 0.12f, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.75f, w * 0.25f), Offset(w * 0.25f, w * 0.75f), strokeWidth = w * 0.12f, cap = StrokeCap.Round)
            }
            // Check.
            BannerTone.SUCCESS -> {
                val check = Path().apply {
                    moveTo(w * 0.20f, w * 0.52f)
                    lineTo(w * 0.42f, w * 0.74f)
                    lineTo(w * 0.82f, w * 0.28f)
                }
                drawPath(check, color, style = linea)
            }
            // Triangulo con exclamacion.
            BannerTone.WARNING -> {
                val tri = Path().apply {
                    moveTo(w * 0.5f, w * 0.10f)
                    lineTo(w * 0.95f, w * 0.88f)
                    lineTo(w * 0.05f, w * 0.88f)
                    close()
                }
                drawPath(tri, color, style = linea)
                drawLine(color, Offset(w * 0.5f, w * 0.38f), Offset(w * 0.5f, w * 0.60f), strokeWidth = w * 0.10f, cap = StrokeCap.Round)
                drawCircle(color, radius = w * 0.06f, center = Offset(w * 0.5f, w * 0.74f))
            }
            // Senal tachada: tres arcos, un punto y una diagonal que los cruza.
            BannerTone.OFFLINE -> {
                // The radii are 0.18w, 0.35w and 0.52w around the point (0.5w, 0.78w). Compose
                // angles run clockwise from 3 o'clock, so 225 to 315 degrees is the upward-facing
                // quarter. The largest arc ends near x = 0.13w and x = 0.87w, inside the canvas.
                repeat(3) { i ->
                    val r = w * (0.18f + 0.17f * i)
                    drawArc(
                        color, startAngle = 225f, sweepAngle = 90f, useCenter = false,
                        topLeft = Offset(w * 0.5f - r, w * 0.78f - r), size = Size(r * 2, r * 2),
                        style = linea
                    )
                }
                drawCircle(color, radius = w * 0.06f, center = Offset(w * 0.5f, w * 0.78f))
                drawLine(color, Offset(w * 0.10f, w * 0.10f), Offset(w * 0.90f, w * 0.90f), strokeWidth = grosor, cap = StrokeCap.Round)
            }
            // Informacion: "i" dentro de un circulo.
            BannerTone.NEUTRAL -> {
                drawCircle(color, radius = w * 0.42f, center = Offset(w * 0.5f, w * 0.5f), style = Stroke(width = w * 0.10f))
                drawLine(color, Offset(w * 0.5f, w * 0.45f), Offset(w * 0.5f, w * 0.72f), strokeWidth = w * 0.10f, cap = StrokeCap.Round)
                drawCircle(color, radius = w * 0.06f, center = Offset(w * 0.5f, w * 0.30f))
            }
        }
    }
}

@Composable
fun InfoRow(label: String, value: String, monospace: Boolean = false, valueColor: Color = Color.Unspecified) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The end padding keeps a 12dp gap when a long value reaches the label.
        Text(text = label, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(end = 12.dp))
        // With Color.Unspecified the value falls back to the style or ambient content color.
        Text(
            text = value,
            style = MaterialTheme.typography.bodyLarge,
            fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
            color = valueColor,
            textAlign = TextAlign.End
        )
    }
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        // Siempre en mayusculas.
        text = text.uppercase(),
        style = MaterialTheme.typography.labelMedium.copy(
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.2.sp
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier.padding(top = 20.dp, bottom = 8.dp)
    )
}

@Composable
fun BusyIndicator(text: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Text(text = text, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 16.dp))
    }
}

/**
 * Bloque de texto en hexadecimal, en monoespaciada y al 80% del tamano de bodyLarge.
 */
@Composable
fun HexBlock(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge.copy(fontSize = MaterialTheme.typography.bodyLarge.fontSize * 0.8f),
        fontFamily = FontFamily.Monospace,
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.small)
            .padding(12.dp)
    )
}

/**
 * Pastilla de estado abierta/cerrada: abierta se pinta con fondo secondary, cerrada con borde y
 * texto en el color de error. Las etiquetas son configurables.
 */
@Composable
fun EstadoPill(
    abierta: Boolean,
    modifier: Modifier = Modifier,
    labelAbierta: String = "ABIERTA",
    labelCerrada: String = "CERRADA"
) {
    val forma = RoundedCornerShape(50)
    Text(
        text = if (abierta) labelAbierta else labelCerrada,
        style = MaterialTheme.typography.labelLarge.copy(fontSize = 15.sp, fontWeight = FontWeight.Normal),
        color = if (abierta) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.error,
        modifier = modifier
            .then(
                if (abierta) Modifier.background(MaterialTheme.colorScheme.secondary, forma)
                else Modifier.border(1.5.dp, MaterialTheme.colorScheme.error, forma)
            )
            .padding(horizontal = 14.dp, vertical = 6.dp)
    )
}

/**
 * Panel inferior de acciones: una columna sobre fondo surface con esquinas redondeadas, que apila
 * su contenido con separacion de 8dp.
 */
@Composable
fun BottomActions(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(36.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}
