package com.drabenia.nfccoin.ui

/** Estado del modal que pide/crea el PIN de administrador. */
data class AdminPrompt(
    val pin: String = "",
    val isCreating: Boolean = false,   // true = crear PIN
    val error: String? = null,
)
