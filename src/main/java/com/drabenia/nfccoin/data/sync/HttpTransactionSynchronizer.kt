package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.data.ShiftRepository
import com.drabenia.nfccoin.data.db.PendingDirectSaleDao
import com.drabenia.nfccoin.data.db.ScannedTicketDao
import com.drabenia.nfccoin.data.db.SyncStatus
import com.drabenia.nfccoin.data.db.TransactionDao
import com.drabenia.nfccoin.data.db.TransactionEntity
import com.drabenia.nfccoin.nfc.NfcLog

/** Envía las operaciones pendientes, en lotes, y mantiene al día los caches offline. */
class HttpTransactionSynchronizer(
    private val dao: TransactionDao,
    private val api: EventUploader,
    private val watchlistStore: WatchlistStore,
    private val ticketSnapshotStore: TicketSnapshotStore? = null,
    private val scannedTicketDao: ScannedTicketDao? = null,
    private val accessConfigStore: AccessConfigStore? = null,
    private val operatorStore: OperatorStore? = null,
    private val cashDeskStore: CashDeskStore? = null,
    private val productCatalogStore: ProductCatalogStore? = null,
    private val shiftRepository: ShiftRepository? = null,
    private val pendingDirectSaleDao: PendingDirectSaleDao? = null,
    private val canEditCatalog: () -> Boolean = { false },
    /** Aplica el aprovisionamiento recibido. Null: no se aplica aprovisionamiento. */
    private val applyProvisioning: ((ProvisioningPayload) -> Boolean)? = null,
    /**
     * Used when the live provisioning fetch returns nothing. Given the active
     * operator id; `null` from the provider means no provisioning is available.
     */
    private val fallbackProvisioning: ((Long?) -> ProvisioningPayload?)? = null,
    /** The currently signed-in operator, sent with the provisioning fetch. Null when none. */
    private val activeOperatorId: () -> Long? = { null },
    private val companyId: () -> Long,
    private val eventId: () -> Int,
    /** Invocado cuando el backend revoca el dispositivo: debe limpiar la sesión local. */
    private val onRevoked: () -> Unit = {},
    /** Invocado tras cada ronda de subida que terminó, éxito o no. */
    private val onSynced: () -> Unit = {},
    private val batchSize: Int = 100
) : TransactionSynchronizer {

    // Always true for this class.
    override fun isConfigured(): Boolean = true

    override suspend fun syncPendingTransactions() {
        // Refresca los caches incluso si no hay operaciones pendientes.
        try {
            // An exception from drain still reaches the caller after onSynced runs.
            drain()
        } finally {
            // Éxito, fallo o revocación: la ronda terminó.
            onSynced()
        }
    }

    private suspend fun drain() {
        refreshOfflineCaches()
        while (true) {
            val batch = dao.pending(batchSize)
            // Reached only after refreshOfflineCaches, so the caches refresh even when nothing is
            // pending.
            if (batch.isEmpty()) return

            val ids = batch.map { it.transactionId }
            // Bloquea el lote hasta alcanzar un desenlace conocido.
            dao.markInflight(ids, System.currentTimeMillis())

            // The ids are read per call, so a batch goes out with the current company and event.
            when (val outcome = api.uploadEvents(batch, companyId(), eventId())) {
                is UploadOutcome.Accepted -> {
                    val retry = settleAccepted(ids, outcome)
                    NfcLog.d(
                        "sync: subidas ${outcome.accepted}, duplicadas ${outcome.duplicates}, " +
                            "marcadas ${outcome.flagged}, a reintentar ${retry.size}"
                    )
                    // Lote completo sin reintentos: puede haber más pendientes, seguir drenando.
                    if (retry.isEmpty() && batch.size >= batchSize) continue
                    return
                }
                is UploadOutcome.Retryable -> {
                    dao.markRetryable(ids, outcome.reason)
                    NfcLog.d("sync: reintentable: ${outcome.reason}")
                    return
                }
                is UploadOutcome.Rejected -> {
                    if (outcome.revoked) {
                        // Dispositivo revocado: todo el lote queda en error y se
                        // avisa para limpiar la sesión local.
                        batch.forEach {
                            dao.updateSyncStatus(it.transactionId, SyncStatus.ERROR, outcome.reason)
                        }
                        NfcLog.d("sync: terminal revocado: ${outcome.reason}")
                        // Returns after revocation, so later pending batches are not sent this
                        // round.
                        onRevoked()
                        return
                    }
                    // Rechazo del lote: se particiona para aislar la(s) operación(es)
                    // rechazada(s); si un lote unitario se rechaza, solo ese se aparta.
                    quarantineOffender(batch, outcome.reason)
                    return
                }
            }
        }
    }

    /**
     * Parte en mitades un lote rechazado y re-sube cada tramo para aislar las
     * operaciones que el servidor rechaza. Un lote unitario rechazado queda en
     * error; un tramo reintentable detiene el aislamiento.
     */
    private suspend fun quarantineOffender(batch: List<TransactionEntity>, reason: String) {
        if (batch.size == 1) {
            dao.updateSyncStatus(batch.first().transactionId, SyncStatus.ERROR, reason)
            NfcLog.w("sync: operacion apartada tras rechazo del servidor: $reason")
            return
        }
        // Rounds up so the first half takes the odd item: 5 ids split 3 and 2, 2 split 1 and 1; a
        // size-1 half is settled by the check above.
        val mid = (batch.size + 1) / 2
        for (half in listOf(batch.take(mid), batch.drop(mid))) {
            if (half.isEmpty()) continue
            val ids = half.map { it.transactionId }
            dao.markInflight(ids, System.currentTimeMillis())
            // Each half is re-sent on its own, so a rejection recurses only into the half that
            // failed and accepted halves are settled at once.
            when (val outcome = api.uploadEvents(half, companyId(), eventId())) {
                is UploadOutcome.Accepted -> settleAccepted(ids, outcome)
                is UploadOutcome.Retryable -> {
                    dao.markRetryable(ids, outcome.reason)
                    // A retryable half ends the whole split, including any half not yet sent.
                    return
                }
                is UploadOutcome.Rejected ->
                    if (outcome.revoked) {
                        half.forEach {
                            dao.updateSyncStatus(it.transactionId, SyncStatus.ERROR, outcome.reason)
                        }
                        onRevoked()
                        return
                    } else quarantineOffender(half, outcome.reason)
            }
        }
    }

    /**
     * Registra un desenlace aceptado: los ids de `failed` vuelven a la espera con
     * el motivo y el resto queda sincronizado. Devuelve los ids a reintentar.
     */
    private suspend fun settleAccepted(ids: List<String>, outcome: UploadOutcome.Accepted): List<String> {
        // Keeps the order of ids. Duplicates and flagged ids count as resolved: ids [a, b, c] with
        // failed {b} give synced [a, c] and retry [b].
        val retry = ids.filter { it in outcome.failed }
        val resolved = ids - retry.toSet()
        dao.markSynced(resolved)
        // Los que el servidor no pudo registrar vuelven a la espera.
        if (retry.isNotEmpty()) {
            dao.markRetryable(retry, "El servidor no pudo registrar la operacion")
        }
        return retry
    }

    /**
     * Refresca los caches offline (watchlist, operadores, cajas, catálogo,
     * aprovisionamiento, entradas y configuración de acceso) y sube los cierres
     * de turno, las ventas directas y los escaneos pendientes.
     */
    override suspend fun refreshOfflineCaches() {
        api.fetchWatchlist()?.let { watchlistStore.store(it) }
        operatorStore?.let { api.fetchOperators()?.let(it::store) }
        cashDeskStore?.let { api.fetchCashDesks()?.let(it::store) }
        // The server catalog is applied before the local changes are uploaded.
        productCatalogStore?.let { store -> api.fetchProductCatalogBlocking()?.let { store.apply(it) } }
        // Solo quien puede editar el catálogo sube los cambios locales pendientes.
        if (canEditCatalog()) {
            productCatalogStore?.let { store ->
                val batch = store.pendingUpload()
                if (batch.isNotEmpty()) {
                    // A null result leaves the local batch as it was, so it is sent again next
                    // round.
                    api.uploadProductCatalogBlocking(batch)?.let { store.applyOwnUpload(it) }
                }
            }
        }
        applyProvisioning?.let { apply ->
            // Live fetch first; if it returns nothing, use the fallback provider.
            val operatorId = activeOperatorId()
            // The fallback runs only when the live fetch returns null, with the same operator id.
            // The Boolean from apply is not used.
            val provisioning = api.fetchProvisioning(operatorId)
                ?: fallbackProvisioning?.invoke(operatorId)
            provisioning?.let { apply(it) }
        }
        uploadShiftClosures()
        uploadPendingDirectSales()
        ticketSnapshotStore?.let { api.fetchTicketSnapshot()?.let(it::store) }
        accessConfigStore?.let { api.fetchAccessConfig()?.let(it::store) }
        uploadScannedTickets()
    }

    /** Sube los cierres de turno pendientes y marca como sincronizados los aceptados. */
    private suspend fun uploadShiftClosures() {
        val shifts = shiftRepository ?: return
        for (closure in shifts.pending()) {
            // A failed closure stays pending and the loop moves on to the next one.
            if (api.uploadShiftClosure(closure)) shifts.markSynced(closure.closureId)
        }
    }

    /** Sube las ventas directas pendientes y marca como sincronizadas las aceptadas. */
    private suspend fun uploadPendingDirectSales() {
        val dao = pendingDirectSaleDao ?: return
        for (sale in dao.pending()) {
            // A failed sale stays pending and later sales are still sent.
            if (api.uploadDirectSale(sale)) dao.markSynced(sale.clientSaleId)
        }
    }

    /**
     * Envía los escaneos pendientes. Los que tienen un desenlace no reintentable
     * quedan sincronizados; el resto, o todos si no hay respuesta, vuelven a la espera.
     */
    private suspend fun uploadScannedTickets() {
        val dao = scannedTicketDao ?: return
        val pending = dao.pending()
        if (pending.isEmpty()) return
        val ids = pending.map { it.clientScanId }
        // Marked before the network call, so a concurrent read does not pick these scans up again.
        dao.markInflight(ids)
        val outcomes = api.syncTicketScans(
            pending.map {
                PendingTicketScan(
                    clientScanId = it.clientScanId,
                    qr = it.qr,
                    operatorId = it.operatorId,
                    grantedOffline = it.grantedOffline
                )
            }
        )
        // A null result covers every scan, so all go back to waiting.
        if (outcomes == null) {
            dao.markRetryable(ids, "sin respuesta del servidor")
            return
        }
        val byId = outcomes.associateBy { it.clientScanId }
        // A scan is done only if the server returned an outcome for it that is not retryable. A
        // scan with no outcome retries: outcomes for s1 only leave s2 pending.
        val done = ids.filter { id -> byId[id]?.let { !it.retryable } == true }
        val retry = ids - done.toSet()
        if (done.isNotEmpty()) dao.markSynced(done)
        if (retry.isNotEmpty()) {
            dao.markRetryable(retry, "Instantickets no respondio para este escaneo")
        }
    }
}
