package com.drabenia.nfccoin.core

/** Edicion de la app. Hoy solo hay una, y todo rol vale en ella (ver [TerminalRole.clampTo]). */
enum class Edition { CURRENT }
