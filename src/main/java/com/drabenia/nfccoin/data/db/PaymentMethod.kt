/*
 * Lists the payment methods, each with a Spanish display label.
 */
package com.drabenia.nfccoin.data.db

enum class PaymentMethod {
    CASH,          // Efectivo
    CARD,          // Tarjeta
    CORTESIA,      // Saldo de cortesía
    ONLINE;

    /**
     * CORTESIA is labelled "Carga especial", not the text in its trailing comment.
     */
    val label: String get() = when (this) {
        CASH -> "Efectivo"
        CARD -> "Tarjeta"
        CORTESIA -> "Carga especial"
        ONLINE -> "Vale online"
    }
}
