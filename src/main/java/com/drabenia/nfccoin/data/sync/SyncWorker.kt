/*
 * Uploads pending transactions in the background through WorkManager. Two entry points, a periodic
 * schedule and an immediate one-shot request, share the same connected-network constraint. Each
 * run resolves the app container, skips quietly when nothing is set up, and delegates the upload
 * to the synchronizer. Failures are left to WorkManager's retry backoff.
 */
package com.drabenia.nfccoin.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.drabenia.nfccoin.di.ServiceLocator
import com.drabenia.nfccoin.nfc.NfcLog
import java.util.concurrent.TimeUnit

/**
 * Sincronizacion en segundo plano de las transacciones pendientes.
 *
 * Se ejecuta cuando hay red. Si la subida falla, el trabajo se reintenta.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // If the container can't be obtained, the failure becomes null and the run reports
        // success, so WorkManager does not keep retrying in a process with nothing to sync.
        val container = runCatching { ServiceLocator.get() }.getOrNull()
            ?: return Result.success() // app not initialised — nothing to sync
        // An unconfigured synchronizer also counts as success, so no retries are scheduled.
        if (!container.synchronizer.isConfigured()) return Result.success()
        return try {
            container.synchronizer.syncPendingTransactions()
            Result.success()
        } catch (e: Exception) {
            // Any exception from the upload asks for a retry, which follows the backoff set when
            // the request was enqueued.
            NfcLog.w("sync: fallo la subida, se reintentara", e)
            Result.retry()
        }
    }

    companion object {
        private const val PERIODIC_NAME = "coin-sync-periodic"
        private const val ONESHOT_NAME = "coin-sync-now"
        private val NETWORK = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Sincronizacion periodica (~15 min) con backoff exponencial. Idempotente. */
        fun schedulePeriodic(context: Context) {
            // Fifteen minutes is WorkManager's minimum periodic interval. Retries back off
            // exponentially from one minute: 1, 2, 4, 8 minutes and so on.
            val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(NETWORK)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            // KEEP leaves an existing schedule untouched, so repeated calls don't restart the
            // period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_NAME, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }

        /** Solicita un disparo de sincronizacion inmediato cuando hay red. */
        fun syncNow(context: Context) {
            // Retries back off at 30, 60, 120 seconds and so on.
            val req = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(NETWORK)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels any pending one-shot and enqueues this one, so at most one immediate
            // sync is outstanding.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONESHOT_NAME, ExistingWorkPolicy.REPLACE, req
            )
        }
    }
}
