package com.drabenia.nfccoin.core

/**
 * Normalización de la URL del servidor, que puede llegar tecleada a mano.
 */
object ServerUrl {

    /**
     * La URL normalizada (sin espacios alrededor ni `/` final) si empieza por
     * `http://` o `https://`; `null` si no.
     *
     * No se comprueba que el host resuelva.
     */
    fun usable(raw: String?): String? {
        val u = raw?.trim() ?: return null
        if (!u.startsWith("http://", ignoreCase = true) &&
            !u.startsWith("https://", ignoreCase = true)
        ) return null
        return u.trimEnd('/')
    }

    /**
     * La URL entrante SOLO si es usable; si no, **lo que ya hay**.
     */
    fun merge(actual: String, entrante: String?): String = usable(entrante) ?: actual
}
