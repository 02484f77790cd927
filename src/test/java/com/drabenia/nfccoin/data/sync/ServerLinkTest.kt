package com.drabenia.nfccoin.data.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.drabenia.nfccoin.core.CoinException
import com.drabenia.nfccoin.core.TerminalRole
import com.drabenia.nfccoin.data.db.IncidentType
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.data.db.SyncStatus
import com.drabenia.nfccoin.di.ServiceLocator
import com.drabenia.nfccoin.dropSingletons
import com.drabenia.nfccoin.nfc.CoinTag
import com.drabenia.nfccoin.nfc.SimulatedCoinBank
import com.drabenia.nfccoin.stubs.AndroidKeyStoreStandIn
import com.drabenia.nfccoin.stubs.EventServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The terminal's link with the event server, through the container CoinNfcApplication builds,
 * against the event-server stand-in of stubs/ on a loopback port.
 */
@RunWith(RobolectricTestRunner::class)
class ServerLinkTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Port 0 lets the system choose a free port, which baseUrl then carries.
     */
    private val server = EventServer().start(0)
    private lateinit var c: ServiceLocator.Container
    private val bank = SimulatedCoinBank(object : SimulatedCoinBank.Storage {
        val map = HashMap<String, String>()
        override fun read(key: String) = map[key]
        override fun write(key: String, value: String) { map[key] = value }
        override fun clear() = map.clear()
    })

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Singletons from an earlier test must go before init; otherwise the new container would
        // reuse the old database.
        dropSingletons()
        ServiceLocator.init(app)
        c = ServiceLocator.get()
        c.settings.serverUrl = server.baseUrl
    }

    @After
    fun tearDown() {
        server.stop()
        dropSingletons()
    }

    private fun enroll(code: String): ProvisioningPayload = runBlocking {
        // Sends this terminal's id and public key with the given code. The returned payload is not
        // applied here.
        c.apiClientFor(server.baseUrl)!!.enroll(code, c.settings.terminalId, c.terminalIdentity.publicKeyBase64(), "Caja 1")
    }

    private fun <T> onCoin(block: suspend (CoinTag) -> T): T = runBlocking {
        val tag = bank.present(0)
        try { block(tag) } finally { tag.close() }
    }

    /** Enrolled with the organiser's PIN, a coin topped up online and [n] pending ledger rows in all. */
    private fun enrolledWithSales(n: Int = 2) {
        // Applying the provisioning and then probing with force lets the endpoint router reach the
        // server before any coin operation needs it.
        c.provisioningStore.apply(enroll("1234"))
        runBlocking { c.endpointRouter.probe(force = true) }
        onCoin { c.coinRepository.initialize(it) }
        // Gives one initialize row plus n - 1 top-ups, so the default n = 2 leaves two pending
        // rows.
        repeat(n - 1) { onCoin { c.coinRepository.credit(it, 2000, PaymentMethod.CASH) } }
    }

    private fun rows() = runBlocking { c.transactionRepository.observeAll().first() }

    private fun syncOnce() = runBlocking { c.synchronizer.syncPendingTransactions() }

    @Test
    fun enrollsWithAPinAndAppliesTheSignedProvisioning() {
        val payload = enroll("1234")
        c.provisioningStore.apply(payload)
        assertTrue(c.provisioningStore.isEnrolled())
        assertEquals(TerminalRole.ORGANIZADOR, c.provisioningStore.verifyStoredRole())
        assertEquals(7L, c.masterKeyProvider.companyId)
        assertEquals(42, c.masterKeyProvider.eventId)
        assertEquals(server.state.serverPublicKeyBase64, c.settings.serverPublicKey)
        assertTrue(c.provisioningStore.verifyDegradedPolicy())
    }

    @Test
    fun aSyncRoundThroughWorkManagerUploadsAndRefreshesTheSignedLists() {
        enrolledWithSales()
        val closure = runBlocking {
            c.shiftRepository.close(1L, "Marta", 0L, c.shiftRepository.totals(1L, 0L), 1900, "ORGANIZADOR")
        }
        // Installs a test WorkManager with a synchronous executor. The loop below still polls
        // every 50 ms, for at most ten seconds, until every row is SYNCED.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        SyncWorker.schedulePeriodic(app)
        // The unique work name has to match the one schedulePeriodic uses. Marking all constraints
        // met lets the test driver run the work.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("coin-sync-periodic").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        val deadline = System.currentTimeMillis() + 10_000
        while (rows().any { it.syncStatus != SyncStatus.SYNCED } && System.currentTimeMillis() < deadline) Thread.sleep(50)

        assertEquals(listOf(SyncStatus.SYNCED, SyncStatus.SYNCED), rows().map { it.syncStatus })
        // The closure made before the round is no longer pending after it, meaning it was
        // uploaded.
        assertTrue(runBlocking { c.shiftRepository.pending() }.none { it.closureId == closure.closureId })
        // The operator list, the watchlist and the product catalogue are all refreshed from the
        // server's state in the same round.
        assertEquals(listOf("Marta", "Luis", "Ana", "Pablo"), c.operatorStore.current().operators.map { it.name })
        assertTrue(c.watchlistStore.isBlocked("04dead00000001"))
        assertTrue(runBlocking { c.database.productDao().all() }.any { it.name == "Cerveza" && it.priceCents == 300L })
    }

    @Test
    fun authorizesASaleOnlineAndFallsBackToTheEventPolicyWhenTheServerIsGone() {
        enrolledWithSales()
        val online = onCoin { c.coinRepository.debit(it, 300) }
        assertFalse(online.degraded)
        // With the server stopped, the debit still goes through but is marked degraded and leaves
        // a DEGRADED_TRANSACTION incident.
        server.stop()
        val offline = onCoin { c.coinRepository.debit(it, 300) }
        assertTrue(offline.degraded)
        assertEquals(IncidentType.DEGRADED_TRANSACTION, runBlocking { c.transactionRepository.observeIncidents().first() }.single().type)
        // Top-ups are blocked without the server by this event's policy.
        try { onCoin { c.coinRepository.credit(it, 500, PaymentMethod.CASH) }; fail("credited offline") } catch (_: CoinException.ServerUnavailable) {}
    }

    @Test
    fun aProvisioningWhoseSignatureFailsIsRefused() {
        val payload = enroll("BARRA-7K2Q")
        try {
            // Changing the role after signing breaks the payload's signature, so apply throws and
            // stores nothing: no enrollment and no server key.
            c.provisioningStore.apply(payload.copy(role = "ORGANIZADOR"))
            fail("applied a forged role")
        } catch (_: IllegalArgumentException) {}
        assertFalse(c.provisioningStore.isEnrolled())
        assertNull(c.settings.serverPublicKey)
    }

    @Test
    fun aRejectedBatchIsSplitToSetTheBadRowApart() {
        enrolledWithSales(3)
        val bad = rows()[1].transactionId
        // Writes a bad signature straight through SQL, past the repository, so that only this row
        // fails the server's checks.
        c.database.openHelper.writableDatabase.execSQL("UPDATE transactions SET signature = 'AAAA' WHERE transactionId = ?", arrayOf(bad))
        syncOnce()
        val status = rows().associate { it.transactionId to it.syncStatus }
        // The rejected batch is split: the bad row ends in ERROR and the other two rows upload.
        assertEquals(SyncStatus.ERROR, status.getValue(bad))
        assertEquals(2, status.values.count { it == SyncStatus.SYNCED })
    }

    @Test
    fun aRevokedTerminalClearsItsEnrollment() {
        enrolledWithSales()
        // The revocation is only noticed on the next sync, which clears the enrollment and the API
        // token.
        server.state.revokeTerminal(c.settings.terminalId)
        syncOnce()
        assertFalse(c.provisioningStore.isEnrolled())
        assertNull(c.settings.apiToken)
    }
}
