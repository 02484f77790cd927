package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.data.db.PendingDirectSaleEntity
import com.drabenia.nfccoin.data.db.ShiftClosureEntity
import com.drabenia.nfccoin.data.db.TransactionEntity
import org.json.JSONObject

/** Abstracción de envío de eventos. */
interface EventUploader {
    fun uploadEvents(rows: List<TransactionEntity>, companyId: Long, eventId: Int): UploadOutcome
    fun uploadShiftClosure(closure: ShiftClosureEntity): Boolean

    /** Envía una **venta directa**. `true` si se entregó. */
    fun uploadDirectSale(sale: PendingDirectSaleEntity): Boolean = false

    /**
     * Obtiene el **listado remoto de la carta**. Bloqueante; `null`
     * si no hay carta remota.
     */
    fun fetchProductCatalogBlocking(): RemoteCatalog? = null

    /**
     * Publica los productos **del dispositivo** en la carta remota. Bloqueante;
     * devuelve la nueva versión, o `null` si no se pudo.
     */
    fun uploadProductCatalogBlocking(products: List<RemoteProduct>): RemoteCatalog? = null

    /** Sube un lote de escaneos de entradas; devuelve veredicto por escaneo. */
    fun syncTicketScans(scans: List<PendingTicketScan>): List<TicketSyncOutcome>? = null

    /** Snapshot de boletos vendidos de un evento. Bloqueante. */
    fun fetchTicketSnapshot(): TicketSnapshotPayload? = null

    /** Catálogo de operadores de un evento remoto. Bloqueante. */
    fun fetchOperators(): OperatorListPayload?

    /** Lista de vigilancia remota. Bloqueante. */
    fun fetchWatchlist(): WatchlistPayload?

    /** Aprovisionamiento **remoto** de esta caseta. Bloqueante. */
    fun fetchProvisioning(activeOperatorId: Long? = null): ProvisioningPayload?

    /** Catálogo de cajas/accesos remotos. `null` si no hay catálogo. */
    fun fetchCashDesks(): CashDeskListPayload? = null

    /**
     * Configuración de acceso remota. `null` si no se pudo obtener.
     * Bloqueante.
     */
    fun fetchAccessConfig(): JSONObject? = null
}
