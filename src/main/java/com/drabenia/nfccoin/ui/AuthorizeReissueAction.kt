package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.ReissueAuthorization

/**
 * Comunica la reemisión al servidor. Devuelve la autorización para registrar la
 * moneda nueva, o null si no hay cliente del servidor.
 */
internal suspend fun MainViewModel.authorizeReissueAction(current: ReissueState): ReissueAuthorization? {
    val client = apiClient() ?: return null
    // A blank reason is sent as the default text. Errors from this call reach the caller uncaught.
    return client.authorizeReissue(current.oldUid, current.reason.ifBlank { "Moneda rota o perdida" })
}
