/*
 * Drives CoinRepository end to end. Each operation presents simulated coin 0 from a bank whose
 * memory is an in-memory map, runs one repository call and closes the tag. The resulting ledger
 * rows land in an in-memory Room database. CoinService's pre-write guard calls back into the
 * repository, so the service is built first and the init block assigns the lateinit repository
 * afterwards. The tests check the recorded financial history, the retry bookkeeping of uploads,
 * and the refusal of a coin whose memory was restored to an earlier counter.
 */
package com.drabenia.nfccoin.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.drabenia.nfccoin.core.CoinException
import com.drabenia.nfccoin.crypto.CoinKeyDerivation
import com.drabenia.nfccoin.crypto.InMemoryMasterKeyProvider
import com.drabenia.nfccoin.data.db.AppDatabase
import com.drabenia.nfccoin.data.db.IncidentType
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.data.db.SyncStatus
import com.drabenia.nfccoin.data.db.TransactionType
import com.drabenia.nfccoin.domain.ChargeLine
import com.drabenia.nfccoin.domain.CoinDiagnostics
import com.drabenia.nfccoin.domain.CoinService
import com.drabenia.nfccoin.nfc.CoinTag
import com.drabenia.nfccoin.nfc.SimulatedCoinBank
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** CoinRepository on a simulated coin, its ledger in a real Room database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoinRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    /**
     * The terminal id, operator and signer are fixed lambdas. Every row should therefore carry
     * "T1", operator 7 and a signature of "firma-" plus the signed byte count, which the
     * assertions check by prefix.
     */
    private val ledger = TransactionRepository(db.transactionDao(), db.incidentDao(),
        terminalId = { "T1" }, currentOperator = { 7L to "Ana" }, signer = { "firma-${it.size}" })
    private val memory = HashMap<String, String>()
    /**
     * Coin memory survives between presentations only through this map, so copying it and later
     * restoring it winds the coin back.
     */
    private val bank = SimulatedCoinBank(object : SimulatedCoinBank.Storage {
        override fun read(key: String) = memory[key]
        override fun write(key: String, value: String) { memory[key] = value }
        override fun clear() = memory.clear()
    })
    private val keys = CoinKeyDerivation(InMemoryMasterKeyProvider(ByteArray(32) { it.toByte() }))
    private lateinit var repo: CoinRepository
    /**
     * The guard reads repo only when it is invoked, so the lateinit field has to be set before the
     * first coin write, not before this line.
     */
    private val service = CoinService(keys, preWriteGuard = { u, c, b -> repo.guardBeforeWrite(u, c, b) })
    private val uid = bank.uidHex(0)

    init {
        // A coin price of 100 cents is what the top-up test expects to be deducted on the first
        // top-up only.
        repo = CoinRepository(service, ledger, CoinDiagnostics(keys), AppSettings(context).apply { coinPriceCents = 100 })
    }

    @After
    fun close() = db.close()

    /**
     * Presents the coin afresh for every call and closes it in finally even when the block throws,
     * so each call is one tap.
     */
    private fun <T> onCoin(block: suspend (CoinTag) -> T): T = runBlocking {
        val tag = bank.present(0)
        try { block(tag) } finally { tag.close() }
    }

    @Test
    fun topUpAndChargeAreRecordedAsSignedTransactionsAndReadBack() {
        onCoin { repo.initialize(it) }
        val topUp = onCoin { repo.credit(it, 2000, PaymentMethod.CASH) }
        assertEquals(1900L, topUp.result.newBalanceCents) // the coin price is taken once
        // One line of 350 cents times 2 is 700, charged against 1900, which leaves 1200.
        val charge = onCoin { repo.charge(it, listOf(ChargeLine(350, 2)), 700, saleLines = "Cervesa x2") }
        assertEquals(1200L, charge.result.newBalanceCents)
        assertEquals(false, charge.degraded)

        runBlocking {
            val history = ledger.observeFinancialHistory().first()
            // The history is listed newest first, so the debit comes before the credit.
            assertEquals(listOf(TransactionType.DEBIT, TransactionType.CREDIT), history.map { it.type })
            val (debit, credit) = history
            assertEquals(charge.ledgerRow!!.transactionId, debit.transactionId)
            assertEquals(listOf(700L, 1900L, 1200L), listOf(debit.amountCents, debit.previousBalanceCents, debit.newBalanceCents))
            assertEquals("Cervesa x2", debit.saleLines)
            assertEquals(PaymentMethod.CASH to 2000L, credit.paymentMethod to credit.cashCents)
            assertEquals(100L, credit.coinFeeCents)
            assertTrue(history.all { it.signature.startsWith("firma-") && it.terminalId == "T1" && it.operatorId == 7L })
            // There are three pending rows: initialize, top-up and charge. The initialize row is
            // not in the financial history, but it still waits for upload.
            assertEquals(3, ledger.observePendingCount().first())
            assertEquals(charge.result.counter, ledger.highestKnownCounter(uid))
            // A UID with no rows gives null rather than zero.
            assertNull(ledger.highestKnownCounter("00"))
        }
    }

    @Test
    fun aFailedUploadIsMarkedRetryableAndReadBack() = runBlocking {
        onCoin { repo.initialize(it, initialBalanceCents = 500) }
        onCoin { repo.debit(it, 200) }
        val dao = db.transactionDao()
        // Simulates a failed upload: the pending rows are marked in flight, then handed back as
        // retryable with an error text.
        val ids = dao.pending(100).map { it.transactionId }
        dao.markInflight(ids, 1L)
        dao.markRetryable(ids, "sin respuesta")

        val again = dao.pending(100)
        assertEquals(ids, again.map { it.transactionId })
        assertTrue(again.all { it.syncStatus == SyncStatus.ERROR && it.syncError == "sin respuesta" })
        // Both rows, the initialize and the debit, count as sync errors for their event.
        assertEquals(2, ledger.observeSyncErrorCount(again[0].eventId).first())
        assertNotNull(ledger.observeOldestPendingAt().first())

        // Once the rows are synced, the pending count drops to zero and the oldest pending time
        // becomes null.
        dao.markSynced(ids)
        assertEquals(0, ledger.observePendingCount().first())
        assertNull(ledger.observeOldestPendingAt().first())
    }

    @Test
    fun aCoinBroughtBackToAnEarlierStateIsRefusedAsARollback() {
        onCoin { repo.initialize(it, initialBalanceCents = 1000) }
        // Snapshot of the coin memory right after initialization, while its counter is still 1.
        val copy = HashMap(memory)
        onCoin { repo.debit(it, 600) }
        memory.putAll(copy) // the coin's memory as it was before the charge

        // A plain balance read only carries a warning; it does not throw.
        assertNotNull(onCoin { repo.readBalance(it) }.rollbackWarning)
        try {
            onCoin { repo.debit(it, 600) }
            fail("a rolled-back coin was charged")
        } catch (e: CoinException.RollbackDetected) {
            // The ledger knows counter 2 (initialize 1, debit 2), but the restored coin presents
            // counter 1.
            assertEquals(2L to 1L, e.knownCounter to e.presentedCounter)
        }
        runBlocking {
            assertEquals(listOf(IncidentType.ROLLBACK), ledger.observeIncidents().first().map { it.type })
            // Only the first debit was recorded; the refused one left a ROLLBACK incident and no
            // ledger row.
            assertEquals(1, ledger.forCoin(uid).count { it.type == TransactionType.DEBIT })
        }
    }
}
