package com.drabenia.nfccoin.ui.screens

import androidx.compose.runtime.Composable

import com.drabenia.nfccoin.core.Profile

/**
 * Texto de la opción de cierre: cerrar caja si el perfil activo puede cuadrar efectivo y no se está
 * en una taquilla compartida; si no, cerrar turno.
 */
@Composable
internal fun CloseMenuText(perfilActivo: Profile?, enTaquillaCompartida: Boolean) {
    // A null profile or a shared booth always falls back to CERRAR TURNO, whatever the profile
    // allows.
    MenuText(
        if (perfilActivo != null && perfilActivo.canReconcileCash && !enTaquillaCompartida) "CERRAR CAJA"
        else "CERRAR TURNO"
    )
}
