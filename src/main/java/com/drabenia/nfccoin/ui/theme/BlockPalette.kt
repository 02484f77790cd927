/*
 * Holds a fixed list of nine block colors and turns stored ids back into entries, falling back to
 * the first entry for unknown ids. The first entry carries BlockColor.DEFAULT_ID, so its colors
 * come from the theme's surface instead of its own values.
 */
package com.drabenia.nfccoin.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.ui.graphics.Color

/**
 * Preset palette for per-block color coding, with colors for both light and dark mode.
 */
object BlockPalette {

    /**
     * Every entry shares these two: dark text on light containers and light text on dark
     * containers.
     */
    private val onLight = Color(0xFF1A1C1E)
    private val onDark = Color(0xFFF2F3F5)

    val colors: List<BlockColor> = listOf(
        BlockColor(0, "Neutro", Color(0xFFE7E0EC), Color(0xFF26262B), onLight, onDark),
        BlockColor(1, "Rojo", Color(0xFFFFD9D6), Color(0xFFD5453D), onLight, onDark),
        BlockColor(2, "Naranja", Color(0xFFFFE0C2), Color(0xFFE08324), onLight, onDark),
        BlockColor(3, "Ambar", Color(0xFFFFEEB8), Color(0xFFD9A62E), onLight, onDark),
        BlockColor(4, "Verde", Color(0xFFCDEBCF), Color(0xFF2E9B5F), onLight, onDark),
        BlockColor(5, "Turquesa", Color(0xFFC5E9E6), Color(0xFF1BA79C), onLight, onDark),
        BlockColor(6, "Azul", Color(0xFFCFE0F5), Color(0xFF3373C4), onLight, onDark),
        BlockColor(7, "Morado", Color(0xFFE0D5F5), Color(0xFF8355D6), onLight, onDark),
        BlockColor(8, "Rosa", Color(0xFFF9D6E6), Color(0xFFDB559C), onLight, onDark),
    )

    /**
     * Linear scan; for example, id 42 matches nothing and yields the Neutro entry with id 0.
     */
    fun fromId(id: Int): BlockColor = colors.firstOrNull { it.id == id } ?: colors.first()

    /**
     * Lets callers tell a stored id apart from one that fromId would quietly map to the neutral
     * entry.
     */
    fun isValidId(id: Int): Boolean = colors.any { it.id == id }

    val default: BlockColor
        get() = colors.first()
}

@Composable
private fun isDark(): Boolean = isSystemInDarkTheme()
