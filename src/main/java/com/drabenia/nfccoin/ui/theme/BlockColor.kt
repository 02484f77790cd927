package com.drabenia.nfccoin.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A block's color identity: a short human label plus a pair of container/content
 * colors for both the light and dark themes.
 */
data class BlockColor(
    val id: Int,
    val label: String,
    private val lightContainer: Color,
    private val darkContainer: Color,
    private val lightContent: Color,
    private val darkContent: Color,
) {
    /** Resolved container background for the given theme. The neutral variant uses the theme's surfaceVariant. */
    @Composable
    fun container(darkTheme: Boolean = true): Color =
        when {
            // Id 0 ignores its stored colors and follows the active Material scheme, so darkTheme
            // has no effect on it.
            id == DEFAULT_ID -> MaterialTheme.colorScheme.surfaceVariant
            darkTheme -> darkContainer
            else -> lightContainer
        }

    /** Resolved content (text/icon) color matching [container]. */
    @Composable
    fun content(darkTheme: Boolean = true): Color =
        when {
            // Paired with container: id 0 uses onSurface to match the surfaceVariant background.
            id == DEFAULT_ID -> MaterialTheme.colorScheme.onSurface
            darkTheme -> darkContent
            else -> lightContent
        }

    companion object {
        const val DEFAULT_ID: Int = 0
    }
}
