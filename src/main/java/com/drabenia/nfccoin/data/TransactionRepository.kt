package com.drabenia.nfccoin.data

import com.drabenia.nfccoin.core.CoinConfig
import com.drabenia.nfccoin.core.RefundSplit
import com.drabenia.nfccoin.data.db.IncidentDao
import com.drabenia.nfccoin.data.db.IncidentEntity
import com.drabenia.nfccoin.data.db.IncidentType
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.data.db.SyncStatus
import com.drabenia.nfccoin.data.db.TransactionDao
import com.drabenia.nfccoin.data.db.TransactionEntity
import com.drabenia.nfccoin.data.db.TransactionType
import com.drabenia.nfccoin.domain.OperationResult
import com.drabenia.nfccoin.domain.OperationType
import com.drabenia.nfccoin.sync.Canonical
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Repository of logged transactions and security incidents.
 *
 * Each recorded operation produces a signed audit row.
 */
class TransactionRepository(
    private val dao: TransactionDao,
    /** Security incidents. Nullable: without it no incidents are recorded. */
    private val incidentDao: IncidentDao? = null,
    private val config: CoinConfig = CoinConfig(),
    private val terminalId: () -> String = { "" },
    // Qué empresa opera esta terminal. Se sella en cada evento.
    private val companyId: () -> Long = { 0L },
    /** Operador logueado activo cuando se registra cada evento. */
    private val currentOperator: () -> Pair<Long, String>? = { null },
    /** Firma del evento a partir de sus bytes canónicos. "" = sin firma. */
    private val signer: (ByteArray) -> String = { "" },
) {
    fun observeFinancialHistory(limit: Int = 200): Flow<List<TransactionEntity>> =
        dao.observeFinancial(limit)

    fun observeAll(limit: Int = 200): Flow<List<TransactionEntity>> =
        dao.observeRecent(limit)

    /** Todo el historial de eventos de UNA tarjeta. */
    fun observeForCoin(uidHex: String): Flow<List<TransactionEntity>> =
        dao.observeForCoin(uidHex)

    /** Todo el historial de ESTE uid. */
    suspend fun forCoin(uidHex: String): List<TransactionEntity> = dao.forCoin(uidHex)

    fun observePendingCount(): Flow<Int> = dao.observePendingCount()

    /** Momento del evento pendiente más viejo. */
    fun observeOldestPendingAt(): Flow<Long?> = dao.observeOldestPendingAt()

    /** Cantidad de registros con error de sync para este evento. */
    fun observeSyncErrorCount(eventId: Int): Flow<Int> = dao.observeErrorCount(eventId)

    /** Bitácora de incidentes de seguridad; vacía si no hay DAO de incidentes. */
    fun observeIncidents(limit: Int = 100): Flow<List<IncidentEntity>> =
        incidentDao?.observeRecent(limit) ?: flowOf(emptyList())

    /** Bitácora local de un incidente, independiente de la configuración de logging.
     *  `degraded` = operó sin auth (offline) en vez de bloquear. null si no hay DAO. */
    suspend fun recordIncident(
        type: IncidentType,
        uidHex: String,
        detail: String,
        degraded: Boolean = false,
    ): IncidentEntity? {
        // With no incident DAO nothing is persisted and callers get null.
        val dao = incidentDao ?: return null
        val e = IncidentEntity(
            type = type, uid = uidHex, detail = detail, degraded = degraded,
            timestamp = System.currentTimeMillis(), terminalId = terminalId(),
            companyId = companyId(),
        )
        // The incident's timestamp, terminal and company are taken at the time it is recorded, not
        // supplied by the caller.
        dao.insert(e)
        return e
    }

    /** Total logged transactions. */
    suspend fun count(): Int = dao.count()

    /** El counter más alto registrado para esta tarjeta. */
    suspend fun highestKnownCounter(uidHex: String): Long? = dao.maxCounterFor(uidHex)

    /** ¿Esta tarjeta ya recibió un reembolso? */
    suspend fun wasRefunded(uidHex: String): Boolean = dao.refundCountFor(uidHex) > 0

    /** ¿Esta entrada ya fue concedida? */
    suspend fun entitlementGranted(ticketCode: String): Boolean =
        dao.entitlementCountFor(ticketCode) > 0

    fun observeForTerminal(terminalId: String, limit: Int = 200) =
        dao.observeForTerminal(terminalId, limit)

    /** Marca una transacción como sincronizada con el backend. */
    suspend fun markSynced(transactionId: String) {
        // Passing null clears any earlier sync error text.
        dao.updateSyncStatus(transactionId, SyncStatus.SYNCED, null)
    }

    /** Marca una transacción con error de sincronización. */
    suspend fun markError(transactionId: String, error: String) {
        // The row stays in the table with its error text. observeSyncErrorCount counts such rows
        // per event.
        dao.updateSyncStatus(transactionId, SyncStatus.ERROR, error)
    }

    // Si se pasa un transactionId se usa ese mismo id en el registro; null → UUID
    // recién generado.
    suspend fun record(
        result: OperationResult,
        transactionId: String? = null,
        degraded: Boolean = false,
        paymentMethod: PaymentMethod? = null, // método de pago para recargas/reembolsos
        // Líneas de venta: se guardan solo en DEBIT; "" en el resto.
        saleLines: String = "",
        refundSplit: RefundSplit? = null,    // desglose del reembolso por carril
        // Motivo de cortesía: solo se guarda en un CREDIT de cortesía.
        courtesyReason: String? = null,
        voucherId: String? = null,
        // Código de la entrada concedida: solo se guarda en op=ENTITLE.
        ticketCode: String? = null,
    ): TransactionEntity? {
        val type = toEntityType(result.type)
        // Las lecturas solo se registran si la configuración lo pide; el resto
        // de las operaciones se registra siempre.
        if (type == TransactionType.READ && !config.logReadOperations) return null

        // A caller-supplied id is stored exactly as given. Otherwise each call gets a fresh random
        // id, so repeated calls produce separate rows.
        val stableId = transactionId ?: UUID.randomUUID().toString()
        // A READ only gets this far when logReadOperations is on. Such rows keep balances but drop
        // the flag fields.
        val isRecorded = type != TransactionType.READ
        // El método de pago solo se guarda en operaciones que mueven plata.
        val moneyMoves = type == TransactionType.CREDIT || type == TransactionType.REFUND
        // The stored method is cleared for non-money types. The lane helpers below still get the
        // raw paymentMethod and filter by type on their own.
        val txPaymentMethod = if (moneyMoves) paymentMethod else null

        // Los consumos solo se guardan en un DEBIT con algún consumo > 0.
        val consumptionsUsed = result.consumptionsUsed
            ?.takeIf { type == TransactionType.DEBIT && it.any { x -> x > 0 } }
        // For example, [0, 2, 1] is stored as "0,2,1". A list of all zeros, or any non-DEBIT,
        // stores null.
        val consumptionsCsv = consumptionsUsed?.joinToString(",")
        val ticketEntitleCode = ticketCode?.takeIf { type == TransactionType.ENTITLE }

        // Every new row starts PENDING. markSynced and markError move it on later.
        val unsigned = TransactionEntity(
            transactionId = stableId,
            uid = result.uidHex,
            coinId = result.coinId,
            eventId = result.eventId,
            type = type,
            amountCents = result.amountCents,
            previousBalanceCents = result.previousBalanceCents,
            newBalanceCents = result.newBalanceCents,
            counter = result.counter,
            timestamp = result.timestamp,
            syncStatus = SyncStatus.PENDING,
            slotWritten = result.slotWritten?.name,
            paymentMethod = txPaymentMethod,
            // Carril de la plata del corte de caja. El refund por carril lo da el split;
            // una recarga va toda por el carril elegido; una venta/otro no mueve caja.
            cashCents = carrilEfectivo(type, paymentMethod, refundSplit, result.amountCents),
            cardCents = carrilTarjeta(type, paymentMethod, refundSplit, result.amountCents),
            // Carril cortesía + su motivo. Solo en CREDIT cortesía.
            courtesyCents = carrilCortesia(type, paymentMethod, result.amountCents),
            courtesyReason = if (type == TransactionType.CREDIT && paymentMethod == PaymentMethod.CORTESIA) courtesyReason else null,
            onlineCents = carrilOnline(type, paymentMethod, refundSplit, result.amountCents),
            voucherId = if (type == TransactionType.CREDIT && paymentMethod == PaymentMethod.ONLINE) voucherId else null,
            stockBatchId = null,
            coinFeeCents = result.coinFeeCents,
            saleLines = if (type == TransactionType.DEBIT) saleLines else "",
            // Sello del operador logueado y de la terminal.
            terminalId = terminalId(),
            operatorId = currentOperator()?.first,
            operatorName = currentOperator()?.second,
            companyId = companyId(),
            reissueOfUid = result.reissueOfUid ?: "",
            degraded = degraded,
            // Solo se setean en operaciones reales; los READ no los llevan.
            previousFlags = if (isRecorded) result.previousFlags else null,
            newFlags = if (isRecorded) result.newFlags else null,
            consumptionsUsed = consumptionsCsv,
            ticketCode = ticketEntitleCode,
        )

        // Se firma el registro ya armado y se persiste con su firma.
        val entity = unsigned.copy(signature = sign(unsigned))
        // The row is inserted with exactly the fields that were signed. Editing any signed field
        // after this point leaves the stored signature over different bytes.
        dao.insert(entity)
        return entity
    }

    // ── reparto por carril de la plata que entra a caja ──────────────

    /** Carril EFECTIVO de la plata. Refund por split explícito; recarga/reembolso en
     *  efectivo = amount; el resto = 0. */
    private fun carrilEfectivo(type: TransactionType, method: PaymentMethod?, split: RefundSplit?, amount: Long): Long = when {
        // For a REFUND an explicit split wins over the payment method. For example, a split of
        // cash 500 and card 300 stores cashCents 500 even when the method is CARD.
        split != null && type == TransactionType.REFUND -> split.cashCents
        // A null method also lands here, since null != CASH. Only a CASH CREDIT or an unsplit CASH
        // REFUND carries the full amount.
        method != PaymentMethod.CASH || (type != TransactionType.CREDIT && type != TransactionType.REFUND) -> 0L
        else -> amount
    }

    private fun carrilTarjeta(type: TransactionType, method: PaymentMethod?, split: RefundSplit?, amount: Long): Long = when {
        // Same precedence as the cash lane: the split first, then a CARD CREDIT or unsplit CARD
        // REFUND gets the full amount.
        split != null && type == TransactionType.REFUND -> split.cardCents
        method != PaymentMethod.CARD || (type != TransactionType.CREDIT && type != TransactionType.REFUND) -> 0L
        else -> amount
    }

    // Courtesy takes no split, so it is never part of a refund breakdown. Only a CORTESIA CREDIT
    // counts here.
    private fun carrilCortesia(type: TransactionType, method: PaymentMethod?, amount: Long): Long =
        if (method == PaymentMethod.CORTESIA && type == TransactionType.CREDIT) amount else 0L

    /** Carril ONLINE: refund por split, o la recarga ONLINE = amount. */
    private fun carrilOnline(type: TransactionType, method: PaymentMethod?, split: RefundSplit?, amount: Long): Long = when {
        // Without a split, only an ONLINE CREDIT puts the amount in this lane.
        split != null && type == TransactionType.REFUND -> split.onlineCents
        method != PaymentMethod.ONLINE || type != TransactionType.CREDIT -> 0L
        else -> amount
    }

    /** Firma canónica de los campos del registro. "" en caso de error. */
    private fun sign(e: TransactionEntity): String = try {
        // The signature covers the fully built row minus the signature field itself. Empty
        // reissueOfUid and saleLines are passed as null, so an empty value and an absent one give
        // the same canonical bytes. Any exception from building or signing yields "", and the row
        // is still stored, just unsigned.
        signer(
            Canonical.event(
                transactionId = e.transactionId, companyId = e.companyId,
                eventId = e.eventId, terminalUuid = e.terminalId, uid = e.uid,
                coinId = e.coinId, type = e.type.name, amountCents = e.amountCents,
                previousBalanceCents = e.previousBalanceCents,
                newBalanceCents = e.newBalanceCents, counter = e.counter,
                deviceTimeMs = e.timestamp, slotWritten = e.slotWritten,
                reissueOfUid = e.reissueOfUid.takeIf { it.isNotEmpty() },
                operatorId = e.operatorId, operatorName = e.operatorName,
                paymentMethod = e.paymentMethod?.name,
                saleLines = e.saleLines.takeIf { it.isNotEmpty() },
                cashCents = e.cashCents, cardCents = e.cardCents,
                courtesyReason = e.courtesyReason,
                voucherId = e.voucherId,
                onlineCents = e.onlineCents,
                stockBatchId = e.stockBatchId,
                previousFlags = e.previousFlags, newFlags = e.newFlags,
                consumptionsUsed = e.consumptionsUsed,
                ticketCode = e.ticketCode,
            )
        )
    } catch (_: Exception) { "" }

    // The when is exhaustive with no else, so a new OperationType fails to compile until it is
    // mapped here.
    private fun toEntityType(operationType: OperationType): TransactionType = when (operationType) {
        OperationType.INITIALIZE -> TransactionType.INITIALIZE
        OperationType.CREDIT -> TransactionType.CREDIT
        OperationType.DEBIT -> TransactionType.DEBIT
        OperationType.REFUND -> TransactionType.REFUND
        OperationType.ENTITLE -> TransactionType.ENTITLE
        OperationType.READ -> TransactionType.READ
    }
}
