/*
 * Shows the app logo and draws an NFC wave icon in Compose. Wordmark picks one of four logo
 * drawables from the dark-theme flag in LocalDarkTheme and the slogan option, and fixes only its
 * height. NfcWaves draws three concentric arcs centred on the left edge at mid-height, all sized
 * from the smaller side of the canvas.
 */
package com.drabenia.nfccoin.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.drabenia.nfccoin.R
import com.drabenia.nfccoin.ui.theme.LocalDarkTheme
import com.drabenia.nfccoin.ui.theme.InstantapRed

@Composable
fun Wordmark(
    modifier: Modifier = Modifier,
    height: Dp = 40.dp,
    showSlogan: Boolean = false,
) {
    val isDark = LocalDarkTheme.current
    // The slogan cases are tested first, so when the slogan and the dark theme are both on,
    // logo_lema is chosen.
    val assetRes = when {
        showSlogan && isDark -> R.drawable.logo_lema        // con slogan — tema oscuro
        showSlogan -> R.drawable.logo_lema_light            // con slogan — tema claro
        isDark -> R.drawable.logo_instantap                 // sin slogan — tema oscuro
        else -> R.drawable.logo_instantap_light             // sin slogan — tema claro
    }
    // Fit with wrapContentWidth keeps the drawable's aspect ratio, so the width follows from the
    // given height.
    Image(
        painter = painterResource(assetRes),
        contentDescription = "instantap",
        modifier = modifier
            .height(height)
            .wrapContentWidth(),
        contentScale = ContentScale.Fit,
    )
}

@Composable
fun NfcWaves(
    modifier: Modifier = Modifier,
    color: Color = InstantapRed,
) {
    Canvas(modifier = modifier) {
        // A tenth of the smaller side keeps the icon's proportions. For example, a 100×60 canvas
        // gives unit 6 and a stroke of 6.9.
        val unit = size.minDimension / 10f
        val stroke = unit * 1.15f
        repeat(3) { index ->
            val radius = unit * (2.6f + index * 2.5f)
            // A topLeft x of -radius puts every arc's centre at x = 0. The arc runs from -52° to
            // +52° around the rightward horizontal, so the waves open to the right.
            drawArc(
                color = color,
                startAngle = -52f,
                sweepAngle = 104f,
                useCenter = false,
                topLeft = Offset(-radius, size.height / 2f - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
        }
    }
}
