package com.drabenia.nfccoin.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.foundation.isSystemInDarkTheme

/**
 * Reports the system dark-mode setting, matching the darkTheme parameter.
 */
@Composable
private fun isDark(): Boolean = isSystemInDarkTheme()
