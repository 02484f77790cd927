package com.drabenia.nfccoin.data.sync

/**
 * [TransactionSynchronizer] nulo: no está configurado y no sincroniza nada.
 */
class NoOpTransactionSynchronizer : TransactionSynchronizer {
    override fun isConfigured(): Boolean = false

    /**
     * Returns immediately without error and leaves any pending transactions untouched.
     */
    override suspend fun syncPendingTransactions() {}

}
