package com.drabenia.nfccoin.data.sync

import okhttp3.OkHttpClient

/**
 * Caché LOCAL del cliente HTTP construido a partir de una URL base: mientras la
 * URL (recortada y sin '/' final) no cambie, se reutiliza la misma instancia.
 *
 * Se invalida solo si cambia la URL. [tokenProvider] se delega al cliente
 * cacheado, así que el token actualizado se lee igual.
 */
class ApiClientCache(
    private val httpClient: OkHttpClient,
    private val tokenProvider: () -> String?,
) {
    private val lock = Any()
    private var cachedUrl: String? = null
    private var cachedClient: CoinApiClient? = null

    /** Cliente para [baseUrl], reutilizando la instancia cacheada si no cambió. */
    fun forUrl(baseUrl: String?): CoinApiClient? {
        val url = baseUrl?.trim()?.trimEnd('/').orEmpty()
        if (url.isEmpty()) return null
        synchronized(lock) {
            // A different URL replaces the single cached client.
            cachedClient?.takeIf { cachedUrl == url }?.let { return it }
            val fresh = CoinApiClient(url, tokenProvider, httpClient)
            cachedUrl = url
            cachedClient = fresh
            return fresh
        }
    }
}
