/*
 * Reads the local products, maps each to a RemoteProduct and uploads the list through the API
 * client. A non-null server reply goes to the catalog store. A missing client or any failure
 * yields null and, unless silent, a message saying prices stayed local.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.ProductCatalogStore
import com.drabenia.nfccoin.data.sync.RemoteProduct

/**
 * Publica los precios del catálogo local y, si el servidor confirma la subida,
 * la aplica al almacén del catálogo. Con `silencioso` no se cambia el mensaje
 * de estado.
 */
internal suspend fun MainViewModel.pushCatalogAction(silencioso: Boolean, store: ProductCatalogStore) {
    // If reading the repository fails, nothing is uploaded and no message is shown, even when not
    // silent.
    val productos = runCatching { productRepository.all() }.getOrNull() ?: return
    val confirmado = runCatching {
        // A missing client yields null here, so it takes the same path as a failed upload.
        val client = apiClient() ?: return@runCatching null
        val muestra = productos.map { product ->
            RemoteProduct(
                id = product.id,
                name = product.name,
                priceCents = product.priceCents,
                kind = product.kind.name,
                position = product.position,
                colorIndex = product.colorIndex,
                consumptionType = product.consumptionType,
                category = product.category,
                containsAlcohol = product.containsAlcohol
            )
        }
        client.uploadProductCatalog(muestra)
    }.getOrNull()
    if (confirmado == null) {
        if (!silencioso) {
            _state.value = _state.value.copy(
                info = "Guardado en este terminal. Sin servidor: las demas barras seguiran con los precios anteriores hasta que haya conexion."
            )
        }
        return
    }
    store.applyOwnUpload(confirmado)
    if (!silencioso) {
        _state.value = _state.value.copy(info = "Precios publicados.")
    }
}
