/*
 * Draws a fixed-style pill that marks a coin as a test coin, with a default message that can be
 * replaced through `text`. Its colors are hard-coded and do not follow the MaterialTheme.
 */
package com.drabenia.nfccoin.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Etiqueta visible de moneda de PRUEBA.
 */
@Composable
fun TestCoinBadge(
    text: String = "PULSERA DE PRUEBA · no cuenta en las cifras",
    modifier: Modifier = Modifier,
) {
    // The background is applied before the padding so that the amber fill also covers the padded
    // area around the text.
    Text(
        text,
        modifier = modifier
            .background(Color(0xFFFFC233), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color(0xFF1A1A1A),
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.5.sp,
        textAlign = TextAlign.Center,
    )
}
