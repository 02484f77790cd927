/*
 * Contract for syncing pending transactions; refreshOfflineCaches does nothing unless an
 * implementation overrides it.
 */
package com.drabenia.nfccoin.data.sync

interface TransactionSynchronizer {
    fun isConfigured(): Boolean
    suspend fun syncPendingTransactions()
    suspend fun refreshOfflineCaches() = Unit
}
