package com.drabenia.nfccoin.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Preferencia de tema claro/oscuro, persistida en SharedPreferences.
 * [toggle] la invierte y la guarda; al ser snapshot state, leerla dentro de
 * una composición hace que se recomponga al cambiar.
 */
object ThemeMode {
    /**
     * Renaming either key orphans the saved choice, and every user falls back to dark.
     */
    private const val PREFS = "theme_mode"
    private const val KEY = "dark"

    /** true = oscuro (por defecto). Estado observable; recomponer al leerlo
     *  dentro de una composición para que el toggle la actualice en vivo. */
    var dark by mutableStateOf(true)
        private set

    /** Lee la preferencia guardada. */
    fun load(context: Context) {
        dark = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)
    }

    /** Invierte el tema y lo persiste. */
    fun toggle(context: Context) {
        // The state flips before the asynchronous apply() write, so the UI recomposes without
        // waiting for disk.
        dark = !dark
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, dark).apply()
    }
}
