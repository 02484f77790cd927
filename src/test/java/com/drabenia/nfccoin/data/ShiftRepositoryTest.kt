/*
 * Writes ledger rows straight from hand-built OperationResults, then checks ShiftRepository's
 * per-operator totals and the signed closure built from them. Each record call takes the next
 * counter, so rows never collide. Totals filter by operator and by time since the shift opened,
 * and leave out rows whose flags mark a test coin.
 */
package com.drabenia.nfccoin.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.drabenia.nfccoin.core.CoinEntitlements
import com.drabenia.nfccoin.core.RefundSplit
import com.drabenia.nfccoin.data.db.AppDatabase
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.domain.OperationResult
import com.drabenia.nfccoin.domain.OperationType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Shift totals summed by ShiftClosureDao_Impl over the ledger, and the signed closure. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShiftRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
    private val ledger = TransactionRepository(db.transactionDao(), currentOperator = { 7L to "Ana" })
    /**
     * The closure signer returns "firma-" plus the signed byte count, which the test checks by
     * prefix.
     */
    private val shifts = ShiftRepository(db.shiftClosureDao(), { "T1" }, { 4242L }, { 77 }, { "firma-${it.size}" })
    /**
     * Incremented on every record, so no two rows share a coin counter.
     */
    private var counter = 1L

    @After
    fun close() = db.close()

    /**
     * Every row belongs to the same coin. It is stamped at 2000 ms unless at is given, which
     * places it after the 1000 ms shift start.
     */
    private suspend fun record(
        type: OperationType, amount: Long, method: PaymentMethod? = null, at: Long = 2_000L,
        previousFlags: Long = 0, newFlags: Long = 0, split: RefundSplit? = null,
    ) = ledger.record(
        OperationResult(byteArrayOf(4, 1, 2, 3, 4, 5, 6), 1, 77, type, amount, 0, 0, counter++, null, at,
            previousFlags = previousFlags, newFlags = newFlags),
        paymentMethod = method, refundSplit = split,
    )

    @Test
    fun aShiftIsClosedWithTheTotalsOfItsTransactions() = runBlocking {
        record(OperationType.CREDIT, 1000, PaymentMethod.CASH)
        record(OperationType.CREDIT, 500, PaymentMethod.CARD)
        record(OperationType.CREDIT, 300, PaymentMethod.CORTESIA)
        record(OperationType.DEBIT, 400)
        record(OperationType.REFUND, 600, PaymentMethod.CASH, split = RefundSplit(400, 200))
        record(OperationType.INITIALIZE, 0)
        record(OperationType.CREDIT, 7000, PaymentMethod.CASH, at = 999L) // before the shift opened

        // Worked totals: the top-ups are 1000 cash, 500 card and 300 courtesy, so 1800 over 3. The
        // refund of 600 splits into 400 cash and 200 card. The INITIALIZE row adds nothing. The
        // 7000 top-up at 999 ms falls before sinceMs and is left out.
        val totals = shifts.totals(operatorId = 7, sinceMs = 1_000L)
        assertEquals(ShiftRepository.Totals(
            topupCents = 1800, topups = 3, chargeCents = 400, charges = 1, refundCents = 600, refunds = 1,
            topupCashCents = 1000, topupCardCents = 500, refundCashCents = 400, refundCardCents = 200,
            topupCourtesyCents = 300,
        ), totals)
        // Another operator id gives the default, all-zero Totals.
        assertEquals(ShiftRepository.Totals(), shifts.totals(operatorId = 8, sinceMs = 1_000L))

        val closure = shifts.close(7, "Ana", openedAtMs = 1_000L, t = totals, declaredCashCents = 5500,
            role = "CAJERO", openingCashCents = 5000, closedAtMs = 3_000L)
        val stored = shifts.pending().single()
        // The returned closure equals the stored row except for its database id, which is assigned
        // on insert.
        assertEquals(closure, stored.copy(id = 0))
        assertTrue(stored.signature.startsWith("firma-"))
        assertEquals(-100L, stored.differenceCents) // 5000 + 1000 cash in - 400 cash out, 5500 declared

        // After markSynced, pending no longer returns that closure.
        shifts.markSynced(stored.closureId)
        assertTrue(shifts.pending().isEmpty())
    }

    @Test
    fun testCoinTransactionsAreLeftOutOfShiftTotals() = runBlocking {
        val test = CoinEntitlements.FLAG_TEST.toLong()
        record(OperationType.CREDIT, 1000, PaymentMethod.CASH)
        // This top-up sets FLAG_TEST in its new flags, and the debit below carries it among other
        // bits in its previous flags. Both are excluded, so only the plain 1000 top-up is counted.
        record(OperationType.CREDIT, 2000, PaymentMethod.CASH, newFlags = test)
        record(OperationType.DEBIT, 300, previousFlags = test or 1)

        // A null operator id still counts the rows recorded under operator 7.
        val totals = shifts.totals(operatorId = null, sinceMs = 0L)
        assertEquals(ShiftRepository.Totals(topupCents = 1000, topups = 1, topupCashCents = 1000), totals)
    }
}
