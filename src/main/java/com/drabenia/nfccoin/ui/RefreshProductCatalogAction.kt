package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.CoinApiClient
import com.drabenia.nfccoin.data.sync.ProductCatalogStore

/**
 * Trae el catálogo compartido del servidor. Silencio total en los errores: en
 * ese caso no se aplica nada y el terminal sigue con lo último guardado.
 */
internal suspend fun MainViewModel.refreshProductCatalogAction(client: CoinApiClient, store: ProductCatalogStore) {
    // Any thrown failure returns before apply(), so the stored catalog is left untouched.
    val catalogo = runCatching { client.fetchProductCatalog() }.getOrNull() ?: return
    store.apply(catalogo)
}
