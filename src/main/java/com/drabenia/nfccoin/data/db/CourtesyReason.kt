/*
 * Lists the reasons for a courtesy credit, and wireValue maps each one to a fixed Spanish string.
 */
package com.drabenia.nfccoin.data.db

enum class CourtesyReason {
    ARTIST,
    BILLING_ERROR,
    DEVICE_DAMAGE;

    val wireValue: String
        get() = when (this) {
            ARTIST -> "Artista"
            BILLING_ERROR -> "Incidencia de cobro"
            DEVICE_DAMAGE -> "Deterioro de dispositivo"
        }
}
