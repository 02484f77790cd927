package com.drabenia.nfccoin.ui

/**
 * Estado de la conexión con el servidor:
 *  - SEARCHING: buscando el servidor.
 *  - CONNECTED: servidor encontrado.
 *  - NOT_FOUND: no se encontró el servidor.
 */
enum class ServerConnection { SEARCHING, CONNECTED, NOT_FOUND }
