/*
 * Drives the started app through background sync: a RECARGA-enrolled terminal with an activated
 * coin tops it up from the UI, and the one-shot work the view model enqueues is released by
 * WorkManager's test driver against the event server. setUp builds a fresh service container,
 * enrols it on the server, activates the coin and only then launches MainActivity, so the screens
 * open on an enrolled terminal. Each test reads outcomes three ways: from the rendered text, from
 * the view model's state flow, and from the server's live figures. The sync runs on WorkManager
 * threads, so results that land there are polled rather than waited on through Compose alone.
 */
package com.drabenia.nfccoin.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.drabenia.nfccoin.MainActivity
import com.drabenia.nfccoin.data.db.TransactionType
import com.drabenia.nfccoin.di.ServiceLocator
import com.drabenia.nfccoin.dropSingletons
import com.drabenia.nfccoin.nfc.SimulatedCoinBank
import com.drabenia.nfccoin.stubs.AndroidKeyStoreStandIn
import com.drabenia.nfccoin.stubs.EventServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Background sync as the started app runs it (issue 14): an enrolled RECARGA terminal tops up
 * MONEDA 1, and the sync the view model asks for runs under WorkManager's test driver against the
 * event-server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1100dp")
class BackgroundSyncTest {
    /**
     * An empty rule: Robolectric builds the activity in setUp, and the rule only finds and drives
     * the Compose nodes that activity shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val server = EventServer().start(0)
    private lateinit var c: ServiceLocator.Container
    private lateinit var vm: MainViewModel

    /** Enrolled with Luis's PIN (RECARGA) and online, MONEDA 1 activated, then MainActivity. */
    @Before
    fun setUp() {
        // Order matters: the key store replacement and the dropped singletons come before
        // ServiceLocator.init, so the container built next starts empty and its terminal identity
        // uses the installed key store.
        AndroidKeyStoreStandIn.install()
        dropSingletons()
        ServiceLocator.init(app)
        c = ServiceLocator.get()
        c.settings.serverUrl = server.baseUrl
        // WorkManager is set up before the activity exists, so the view model's sync request goes
        // to this test instance. The synchronous executor runs released work on the calling
        // thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking {
            c.provisioningStore.apply(
                c.apiClientFor(server.baseUrl)!!.enroll("2468", c.settings.terminalId, c.terminalIdentity.publicKeyBase64(), "Caja 1"),
            )
            c.endpointRouter.probe(force = true)
            // Coin 0 of the simulated bank is MONEDA 1. It is activated before the UI starts, and
            // the tag is closed even if initialize throws.
            val tag = SimulatedCoinBank(app).present(0)
            try { c.coinRepository.initialize(tag) } finally { tag.close() }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // The activity-scoped instance the screens use, kept so the tests can read its state
        // directly.
        vm = ViewModelProvider(activity)[MainViewModel::class.java]
    }

    @After
    fun tearDown() {
        server.stop()
        dropSingletons()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The sync runs on WorkManager's threads: the main looper is idled while waiting for its effect. */
    private fun awaitState(condition: (UiState) -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 s. Idling Compose each round lets the main looper deliver
        // state changes that the worker threads post.
        while (!condition(vm.state.value) && System.currentTimeMillis() < end) {
            compose.waitForIdle()
            Thread.sleep(50)
        }
        // Checked once more after the loop, so a timeout fails the test instead of passing
        // silently.
        assertTrue(condition(vm.state.value))
    }

    /** A 10 € cash top-up on MONEDA 1 through the top-up screens. */
    private fun topUp() {
        click("RECARGAR")
        click("10 €")
        click("EFECTIVO")
        // onNode fails unless exactly one node matches, so the match is narrowed to a clickable
        // node labelled RECARGAR.
        compose.onNode(hasText("RECARGAR") and hasClickAction()).performClick()
        click("MONEDA 1")
        waitFor("Saldo resultante")
    }

    /** Runs the one-shot sync the app asked for, as if the network had come up. */
    private fun runRequestedSync() {
        // single() requires exactly one work entry under this unique name. Zero or several fail
        // here.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("coin-sync-now").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    }

    private fun liveTopUpCents() = runBlocking { c.apiClientFor(server.baseUrl)!!.fetchLiveData()!!.topupCents }

    @Test
    fun aTopUpReachesTheServerThroughTheSyncItAsksFor() {
        topUp()
        // The activation and the top-up wait; the watchlist was never fetched.
        waitFor("2 PENDIENTES")
        // Before the sync the server has none of the 10 € top-up.
        assertEquals(0L, liveTopUpCents())
        runRequestedSync()
        awaitState { it.pendingSyncCount == 0 }
        waitFor("SINCRONIZADO")
        // 1000 cents is the 10 € top-up, now counted on the server.
        assertEquals(1000L, liveTopUpCents())
        // The round brought the signed operator list back.
        assertEquals(listOf("Marta", "Luis", "Ana", "Pablo"), vm.state.value.operators.map { it.name })
    }

    @Test
    fun aBatchTheServerRefusesStaysPendingAsAnError() {
        topUp()
        val credit = runBlocking { c.transactionRepository.forCoin("045A1100000001") }.single { it.type == TransactionType.CREDIT }
        // Overwriting the stored signature of the top-up row, straight in SQLite, is what makes
        // the server refuse the batch.
        c.database.openHelper.writableDatabase.execSQL(
            "UPDATE transactions SET signature = 'AAAA' WHERE transactionId = ?", arrayOf(credit.transactionId),
        )
        runRequestedSync()
        waitFor("ERROR DE ENVÍO")
        assertEquals(1, vm.state.value.pendingSyncCount)
        assertEquals(0L, liveTopUpCents())
    }

    @Test
    fun aRevokedTerminalGoesBackToEnrollment() {
        topUp()
        // Revoked on the server after the top-up, so the sync's next server call is the one that
        // meets the revocation.
        server.state.revokeTerminal(c.settings.terminalId)
        runRequestedSync()
        awaitState { it.screen == Screen.ENROLLMENT }
        assertEquals(false, vm.state.value.sync.enrolled)
    }
}
