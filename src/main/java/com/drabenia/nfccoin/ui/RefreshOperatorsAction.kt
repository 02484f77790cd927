package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.CoinApiClient
import com.drabenia.nfccoin.data.sync.OperatorStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pasada silenciosa del listado de operarios. Cualquier fallo de red o
 * servidor se traga en silencio: el listado del que se arranca sigue valiendo,
 * no se pinta error.
 */
internal suspend fun MainViewModel.refreshOperatorsAction(store: OperatorStore, client: CoinApiClient) {
    val listado = withContext(Dispatchers.IO) {
        runCatching { client.fetchOperators() }.getOrNull()
    }
    // Operators are re-read only when store() returns true. A failed fetch or a false result
    // leaves the current list shown.
    if (listado != null && store.store(listado)) {
        refreshOperators()
    }
}
