/*
 * Turns a shift's transactions into accounting totals and saves a signed, locally stored closure
 * that later moves through sync states. totals asks the DAO for per-type rows since a start time
 * and folds them into an immutable Totals value. close copies those totals, the cash figures and
 * the terminal, company and event ids into an entity, signs it through Canonical and the injected
 * signer, and inserts it. pending, markSynced and markError then read and update the sync status
 * of the stored closures.
 */
package com.drabenia.nfccoin.data

import com.drabenia.nfccoin.data.db.ShiftClosureDao
import com.drabenia.nfccoin.data.db.ShiftClosureEntity
import com.drabenia.nfccoin.data.db.ShiftTotal
import com.drabenia.nfccoin.data.db.SyncStatus
import com.drabenia.nfccoin.data.db.TransactionType
import com.drabenia.nfccoin.sync.Canonical

/**
 * Chiusura contabile + stato di sync.
 *
 * Riconciliazione LOCALE = somma delle transazioni del turno (da Room).
 */
class ShiftRepository(
    private val dao: ShiftClosureDao,
    private val terminalId: () -> String,
    private val companyId: () -> Long,
    private val eventId: () -> Int,
    private val signer: (ByteArray) -> String,
) {

    /**
     * Holds money amounts as Long cents and operation counts as Int, and every field starts at
     * zero.
     */
    data class Totals(
        val topupCents: Long = 0,
        val topups: Int = 0,
        val chargeCents: Long = 0,
        val charges: Int = 0,
        val refundCents: Long = 0,
        val refunds: Int = 0,
        val topupCashCents: Long = 0,
        val topupCardCents: Long = 0,
        val refundCashCents: Long = 0,
        val refundCardCents: Long = 0,
        val topupCourtesyCents: Long = 0,
        val topupOnlineCents: Long = 0,
        val refundOnlineCents: Long = 0,
    )

    suspend fun totals(operatorId: Long?, sinceMs: Long): Totals {
        /**
         * A null operatorId selects the query across all operators instead of the one filtered by
         * operator.
         */
        val rows: List<ShiftTotal> = if (operatorId == null) dao.shiftTotalsAnyOperator(sinceMs)
        else dao.shiftTotals(operatorId, sinceMs)
        /**
         * With no rows, the result is an all-zero Totals.
         */
        var t = Totals()
        for (r in rows) {
            when (r.type) {
                // CREDIT and ACTIVATE both count as top-ups, so a CREDIT row of 1000 cents over 2
                // operations plus an ACTIVATE row of 500 cents over 1 operation gives topupCents
                // 1500 and topups 3.
                TransactionType.CREDIT, TransactionType.ACTIVATE -> t = t.copy(
                    topupCents = t.topupCents + r.totalCents,
                    topups = t.topups + r.operations,
                    topupCashCents = t.topupCashCents + r.cashCents,
                    topupCardCents = t.topupCardCents + r.cardCents,
                    topupCourtesyCents = t.topupCourtesyCents + r.courtesyCents,
                    topupOnlineCents = t.topupOnlineCents + r.onlineCents
                )
                // Charges keep only a total and a count, with no cash, card or online split.
                TransactionType.DEBIT -> t = t.copy(
                    chargeCents = t.chargeCents + r.totalCents,
                    charges = t.charges + r.operations
                )
                // Refunds keep a cash, card and online split but no courtesy amount, and any other
                // transaction type is ignored.
                TransactionType.REFUND -> t = t.copy(
                    refundCents = t.refundCents + r.totalCents,
                    refunds = t.refunds + r.operations,
                    refundCashCents = t.refundCashCents + r.cashCents,
                    refundCardCents = t.refundCardCents + r.cardCents,
                    refundOnlineCents = t.refundOnlineCents + r.onlineCents
                )
                else -> {}
            }
        }
        return t
    }

    /**
     * [openingCashCents] = fondo cassa iniziale. [kind] = tipo di chiusura.
     * La chiusura viene firmata e salvata localmente.
     */
    suspend fun close(
        operatorId: Long?,
        operatorName: String?,
        openedAtMs: Long,
        t: Totals,
        declaredCashCents: Long,
        role: String?,
        openingCashCents: Long = 0L,
        closedAtMs: Long = System.currentTimeMillis(),
        cashDeskId: Long? = null,
        kind: String? = null
    ): ShiftClosureEntity {
        // The id lambdas run at each call, so the closure records the terminal, company and event
        // current at closing time.
        val draft = ShiftClosureEntity(
            operatorId = operatorId,
            operatorName = operatorName,
            role = role,
            openedAtMs = openedAtMs,
            closedAtMs = closedAtMs,
            topupCents = t.topupCents, topups = t.topups,
            chargeCents = t.chargeCents, charges = t.charges,
            refundCents = t.refundCents, refunds = t.refunds,
            topupCashCents = t.topupCashCents, topupCardCents = t.topupCardCents,
            refundCashCents = t.refundCashCents, refundCardCents = t.refundCardCents,
            topupCourtesyCents = t.topupCourtesyCents,
            topupOnlineCents = t.topupOnlineCents,
            refundOnlineCents = t.refundOnlineCents,
            declaredCashCents = declaredCashCents,
            openingCashCents = openingCashCents,
            cashDeskId = cashDeskId,
            kind = kind,
            terminalId = terminalId(),
            companyId = companyId(),
            eventId = eventId(),
        )
        // The signature is computed over the unsigned draft, so the signature field is never part
        // of the signed data.
        val m = draft.copy(signature = sign(draft))
        dao.insert(m)
        // Returns the entity exactly as inserted, signature included.
        return m
    }

    /**
     * Passes the limit straight to the DAO, with a default of 20 rows.
     */
    suspend fun pending(limit: Int = 20): List<ShiftClosureEntity> = dao.pending(limit)

    /**
     * Clears any stored error by passing null with the SYNCED status.
     */
    suspend fun markSynced(closureId: String) {
        dao.updateSyncStatus(closureId, SyncStatus.SYNCED, null)
    }

    suspend fun markError(closureId: String, error: String?) {
        dao.updateSyncStatus(closureId, SyncStatus.ERROR, error)
    }

    /**
     * Builds the canonical form of the closure's fields and passes it to the signer. If either
     * step throws, the result is an empty string, so close still inserts the closure.
     */
    private fun sign(m: ShiftClosureEntity): String = try {
        signer(
            Canonical.shiftClosure(
                m.closureId, m.companyId, m.eventId, m.terminalId,
                m.operatorId, m.operatorName,
                m.openedAtMs, m.closedAtMs,
                m.topupCents, m.topups, m.chargeCents, m.charges,
                m.refundCents, m.refunds,
                m.topupCashCents, m.topupCardCents,
                m.refundCashCents, m.refundCardCents,
                m.declaredCashCents, m.role,
                m.openingCashCents, m.topupCourtesyCents, m.topupOnlineCents,
                m.refundOnlineCents, m.kind, m.cashDeskId
            )
        )
    } catch (_: Exception) {
        ""
    }
}
