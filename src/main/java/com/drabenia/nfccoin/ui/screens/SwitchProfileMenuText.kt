package com.drabenia.nfccoin.ui.screens

import androidx.compose.runtime.Composable

import com.drabenia.nfccoin.core.Profile

/** Texto de la opción para cambiar al perfil [cambiarA]. */
@Composable
internal fun SwitchProfileMenuText(cambiarA: Profile) {
    // Uppercased so the profile label matches the other all-caps menu texts.
    MenuText("CAMBIAR A " + cambiarA.label.uppercase())
}
