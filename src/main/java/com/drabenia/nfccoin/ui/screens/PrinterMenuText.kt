package com.drabenia.nfccoin.ui.screens

import androidx.compose.runtime.Composable

import com.drabenia.nfccoin.ui.UiState

/** Texto de la opción del menú de impresora: configurarla si aún no hay ninguna, o cambiarla. */
@Composable
internal fun PrinterMenuText(state: UiState) {
    // A null printerTransport means no printer is set up yet.
    MenuText(if (state.printerTransport == null) "CONFIGURAR IMPRESORA" else "CAMBIAR IMPRESORA")
}
