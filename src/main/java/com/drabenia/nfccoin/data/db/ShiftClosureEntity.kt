package com.drabenia.nfccoin.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Riepilogo conteggi fine turno per terminale.
 */
@Entity(tableName = "shift_closures")
data class ShiftClosureEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    /** UUID stabile del turno. */
    val closureId: String = UUID.randomUUID().toString(),
    val operatorId: Long?,
    val operatorName: String?,
    /** Ruolo alla chiusura, se noto. */
    val role: String? = null,
    val openedAtMs: Long,
    val closedAtMs: Long,
    val topupCents: Long,
    val topups: Int,
    val chargeCents: Long,
    val charges: Int,
    val refundCents: Long,
    val refunds: Int,
    /** Split per metodo (0 = shift pre-split, fallback a totale). */
    val topupCashCents: Long = 0L,
    val topupCardCents: Long = 0L,
    val refundCashCents: Long = 0L,
    val refundCardCents: Long = 0L,
    /** Importi di cortesia e online. */
    val topupCourtesyCents: Long = 0L,
    val topupOnlineCents: Long = 0L,
    val refundOnlineCents: Long = 0L,
    val declaredCashCents: Long,
    /** Fondo cassa a inizio turno; default 0. */
    val openingCashCents: Long = 0L,
    /** Cassa fisica della sessione, se nota. */
    val cashDeskId: Long? = null,
    /** Tipo di chiusura, se noto. */
    val kind: String? = null,
    val terminalId: String,
    val companyId: Long,
    val eventId: Int,
    val signature: String = "",
    val syncStatus: SyncStatus = SyncStatus.PENDING,
    val syncError: String? = null
) {
    /**
     * Vero se la ripartizione per metodo copre i totali: in tal caso si usa
     * quella, altrimenti si resta sul totale.
     */
    val hasPaymentBreakdown: Boolean
        get() = topupCashCents + topupCardCents + topupCourtesyCents +
            topupOnlineCents == topupCents &&
            refundCashCents + refundCardCents + refundOnlineCents == refundCents

    /**
     * Cassa attesa teorica: fondo a inizio turno + entrate − uscite (contanti).
     */
    val expectedCashCents: Long
        get() = openingCashCents + if (hasPaymentBreakdown) {
            // Only cash moves the drawer, so card, courtesy and online amounts are left out.
            // Example: opening 5000, topupCash 12000, refundCash 2000 gives expected 15000, and
            // declared 14500 gives difference -500. A closure whose totals are all zero also
            // counts as having a breakdown, and both branches then yield the opening float. A
            // closure with no split but non-zero totals fails the check and falls back below.
            topupCashCents - refundCashCents
        } else {
            // shift pre-split: prima approssimazione (tutto contanti)
            topupCents - refundCents
        }

    /** Scostamento cassa dichiarata vs contanti nel sistema (positivo = cassa +). */
    val differenceCents: Long
        get() = declaredCashCents - expectedCashCents
}
