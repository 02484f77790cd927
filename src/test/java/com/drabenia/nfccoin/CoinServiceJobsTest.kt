/*
 * Drives the home menu's coin jobs through MainActivity under Robolectric: refund, activation,
 * test wristband, reissue and diagnosis. setUp builds a new ServiceLocator container, points it at
 * an EventServer started for this test, enrolls with the taquilla code and probes the endpoints.
 * Each test then seeds coins directly through coinRepository on SimulatedCoinBank, optionally
 * syncs and sets the operator, starts the activity and presses buttons by their text. Results are
 * checked in three places: on screen, in the transaction rows, and in the coins and server lookups
 * read back afterwards.
 */
package com.drabenia.nfccoin

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.crypto.CoinKeyDerivation
import com.drabenia.nfccoin.crypto.InMemoryMasterKeyProvider
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.data.db.TransactionEntity
import com.drabenia.nfccoin.data.db.TransactionType
import com.drabenia.nfccoin.di.ServiceLocator
import com.drabenia.nfccoin.domain.CoinService
import com.drabenia.nfccoin.nfc.CoinTag
import com.drabenia.nfccoin.nfc.SimulatedCoinBank
import com.drabenia.nfccoin.stubs.AndroidKeyStoreStandIn
import com.drabenia.nfccoin.stubs.EventServer
import kotlinx.coroutines.flow.first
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
 * Issue 9's jobs from the home menu of the started app (a taquilla terminal, Luis signed in), on
 * the simulated coins of the footer, the real database and the event-server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class CoinServiceJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Port 0 lets the system pick a free port, which baseUrl then carries. Each test gets its own
     * server, stopped in tearDown.
     */
    private val server = EventServer().start(0)
    private lateinit var c: ServiceLocator.Container

    /** The same stored coins the app's simulator taps. */
    private val bank by lazy { SimulatedCoinBank(app) }

    @Before
    fun setUp() {
        // Order matters here: the keystore hook is installed and old singletons are dropped before
        // ServiceLocator.init, so this test's container is new and built after the hook is in
        // place.
        AndroidKeyStoreStandIn.install()
        dropSingletons()
        ServiceLocator.init(app)
        c = ServiceLocator.get()
        // The stored URL is what the container's later calls use, while the enroll call below gets
        // its client for baseUrl explicitly; the `!!` throws if apiClientFor gives none.
        c.settings.serverUrl = server.baseUrl
        val payload = runBlocking {
            c.apiClientFor(server.baseUrl)!!.enroll("TAQUILLA-4M9D", c.settings.terminalId, c.terminalIdentity.publicKeyBase64(), "Caja 1")
        }
        // The enrollment payload is stored before any activity starts, so the app starts already
        // enrolled.
        c.provisioningStore.apply(payload)
        // Blocks until the forced probe returns, before any test starts the activity.
        runBlocking { c.endpointRouter.probe(force = true) }
    }

    @After
    fun tearDown() {
        server.stop()
        dropSingletons()
    }

    /**
     * Presents bank coin index, runs block on its tag and closes the tag even when block throws.
     * runBlocking lets the suspend block run from plain test code.
     */
    private fun <T> onCoin(index: Int, block: suspend (CoinTag) -> T): T = runBlocking {
        val tag = bank.present(index)
        try { block(tag) } finally { tag.close() }
    }

    /**
     * Coin [index] activated here and topped up, as a taquilla does before the app starts; returns
     * its balance (the coin's price is taken from a paid first top-up).
     */
    private fun coinWithCash(index: Int, cents: Long, method: PaymentMethod = PaymentMethod.CASH): Long {
        // Two separate presentations: the coin is initialized and closed, then presented again for
        // the credit.
        onCoin(index) { c.coinRepository.initialize(it) }
        // Only CORTESIA top-ups carry a reason; every other method passes null.
        val reason = if (method == PaymentMethod.CORTESIA) "Artista" else null
        // Returns newBalanceCents from the credit result rather than cents, because the coin's
        // price is taken from this first top-up and the two can differ.
        return onCoin(index) { c.coinRepository.credit(it, cents, method, reason) }.result.newBalanceCents
    }

    /** A sync round (the ledger goes up, the signed lists come down), then Luis signs in. */
    private fun syncAndSignIn() {
        // Blocks until the sync round returns, so the signed lists are stored before the activity
        // starts.
        runBlocking { c.synchronizer.syncPendingTransactions() }
        // Operator id 2 and its name are written straight into settings, so the app starts with
        // that operator signed in.
        c.settings.operatorId = 2L
        c.settings.operatorName = "Luis"
    }

    private fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Matching on text and click action together keeps plain labels with the same text from making
     * the match ambiguous.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * Polls for up to 10 seconds for any node whose text contains the given text; waitUntil throws
     * when the time runs out.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A tap of the footer's simulated coin [n]; the same coin again only after the gate's cool-down. */
    private fun tap(n: Int, again: Boolean = false) {
        // 2 600 ms of real time pass before a repeated tap of the same coin, so the tap falls
        // after the cool-down.
        if (again) Thread.sleep(2_600)
        click("MONEDA $n")
    }

    /**
     * Takes the first emission of observeAll, a snapshot of all transaction rows at the time of
     * the call.
     */
    private fun rows(): List<TransactionEntity> = runBlocking { c.transactionRepository.observeAll().first() }

    @Test
    fun refundsTheWholeBalanceAsItWasToppedUpAndRecordsTheSignedRefund() {
        // Bank indices count from 0 and footer coins from 1, so bank coin 0 seeded here is the
        // coin tapped below as MONEDA 1.
        val balance = coinWithCash(0, 2000)
        syncAndSignIn()
        start()
        click("DEVOLVER SALDO")
        tap(1)
        // The server's split: all of it was topped up in cash.
        waitFor("Recarga realizada en efectivo")
        compose.onNodeWithText("EFECTIVO").assertExists()
        // The first pass only shows the server's split; the refund itself happens on a second
        // DEVOLVER SALDO and a repeat tap of the same coin.
        click("DEVOLVER SALDO")
        tap(1, again = true)
        waitFor("SALDO DEVUELTO")
        // single fails if no refund row or more than one was recorded.
        val refund = rows().single { it.type == TransactionType.REFUND }
        // With 2000 cents topped up in cash, the whole balance goes back as cash and the coin is
        // left at 0.
        assertEquals(balance, refund.amountCents)
        assertEquals(balance, refund.cashCents)
        assertEquals(0L, refund.newBalanceCents)
        assertTrue(refund.signature.isNotEmpty())
    }

    @Test
    fun aCoinWhoseToppingUpIsUnknownIsRefundedByTheChosenMethodAndRefusedOnceRefunded() {
        // A courtesy top-up: the server knows no cash or card origin for it.
        val balance = coinWithCash(0, 1500, PaymentMethod.CORTESIA)
        // Starts without a sync round or an operator being set.
        start()
        click("DEVOLVER SALDO")
        tap(1)
        waitFor("No consta como se recargo")
        // With no known origin the method is chosen by hand, and TARJETA makes the refund land in
        // cardCents.
        click("TARJETA")
        click("DEVOLVER SALDO")
        tap(1, again = true)
        waitFor("SALDO DEVUELTO")
        assertEquals(balance, rows().single { it.type == TransactionType.REFUND }.cardCents)

        // A third attempt on the refunded coin must be refused, leaving exactly one REFUND row.
        click("HECHO")
        click("DEVOLVER SALDO")
        tap(1, again = true)
        waitFor("Esta moneda está desactivada")
        assertEquals(1, rows().count { it.type == TransactionType.REFUND })
    }

    @Test
    fun activatesBlankCoinsOneAfterAnotherAndTestCoinsInTheServersWindow() {
        syncAndSignIn()
        start()
        click("ACTIVAR MONEDAS")
        tap(1)
        waitFor("Contador monedas : 1")
        compose.onNodeWithText("Activada correctamente").assertExists()
        tap(2)
        waitFor("Contador monedas : 2")
        // Two activations used ids 1 and 2, which the INITIALIZE rows show, so the next id is 3.
        assertEquals(3L, c.settings.peekNextCoinId())
        assertEquals(listOf(1L, 2L), rows().filter { it.type == TransactionType.INITIALIZE }.map { it.coinId }.sorted())

        // The seed's event opens a two-hour window for test coins.
        click("HECHO")
        click("PULSERA DE PRUEBA")
        compose.onNodeWithText("ACTIVAR PULSERA DE PRUEBA").assertExists()
        tap(3)
        // The counter starts again at 1 on the test-wristband screen.
        waitFor("Contador monedas : 1")
        // Footer coin 3 is bank coin 2; its stored state is read back to check isTest.
        assertTrue(onCoin(2) { c.coinRepository.read(it) }.state!!.entitlements.isTest)
    }

    @Test
    fun aCoinThatAlreadyHoldsABalanceIsNotActivatedAgainAndAForeignOneIsFlagged() {
        val balance = coinWithCash(0, 2000)
        // Coin 2 belongs to another event of the company.
        val foreign = CoinService(CoinKeyDerivation(InMemoryMasterKeyProvider(companyId = 7, eventId = 41)))
        onCoin(1) { foreign.initializeCoin(it, 900, 500) }
        syncAndSignIn()
        start()
        click("ACTIVAR MONEDAS")
        tap(1)
        waitFor("Esta moneda ya ha sido inicializada")
        tap(2)
        waitFor("SIGNO MONETARIO AJENO")
        // Neither tap raised the activation counter.
        compose.onNodeWithText("Contador monedas", substring = true).assertDoesNotExist()
        // The already-activated coin keeps its balance, and only its original INITIALIZE row
        // exists.
        assertEquals(balance, onCoin(0) { c.coinRepository.read(it) }.balanceCents)
        assertEquals(1, rows().count { it.type == TransactionType.INITIALIZE })
    }

    @Test
    fun reissuesABrokenWristbandWithTheBalanceTheServerAuthorizes() {
        val balance = coinWithCash(0, 2000)
        syncAndSignIn()
        start()
        click("REEMITIR PULSERA")
        click("LEER LA PULSERA ROTA")
        tap(1)
        // Footer coin 1 is bank coin 0; its UID on screen means the broken wristband was read.
        waitFor("045A1100000001")
        // The only text field on the screen takes the reason.
        compose.onNode(hasSetTextAction()).performTextInput("correa rota")
        click("AUTORIZAR")
        waitFor("Saldo a trasladar")
        click("GRABAR LA NUEVA MONEDA")
        tap(2)
        waitFor("Activada correctamente")
        // The one row with reissueOfUid set links the new coin's UID to the broken one.
        val reissued = rows().single { it.reissueOfUid.isNotEmpty() }
        assertEquals("045A1100000001", reissued.reissueOfUid)
        assertEquals("045A1100000002", reissued.uid)
        // Bank coin 1, the new wristband, holds the old coin's balance.
        assertEquals(balance, onCoin(1) { c.coinRepository.read(it) }.balanceCents)
        // The server lists the broken coin's UID as BLOCKED.
        assertEquals("BLOCKED", runBlocking { c.apiClient!!.lookupCoin("045A1100000001") }!!.status)
    }

    @Test
    fun aReissueTheServerRefusesLeavesTheNewCoinUnwritten() {
        // Already refunded: the server refuses to authorize a coin that is no longer active.
        coinWithCash(0, 2000)
        // Refunded through the repository before the sync round, so the server already holds the
        // coin as refunded.
        onCoin(0) { c.coinRepository.refund(it, PaymentMethod.CASH) }
        syncAndSignIn()
        start()
        click("REEMITIR PULSERA")
        click("LEER LA PULSERA ROTA")
        tap(1)
        waitFor("045A1100000001")
        click("AUTORIZAR")
        waitFor("El servidor no ha autorizado la reemision")
        // Without authorization the write step never appears, no reissue row exists and the server
        // status stays REFUNDED.
        compose.onNodeWithText("GRABAR LA NUEVA MONEDA").assertDoesNotExist()
        assertTrue(rows().none { it.reissueOfUid.isNotEmpty() })
        assertEquals("REFUNDED", runBlocking { c.apiClient!!.lookupCoin("045A1100000001") }!!.status)
    }

    @Test
    fun diagnosticsShowTheTechnicalReportOfATappedCoin() {
        val balance = coinWithCash(0, 2000)
        // Runs without a sync round or an operator being set.
        start()
        compose.onNodeWithText("MENÚ").performClick()
        compose.onNodeWithText("DIAGNÓSTICO").performClick()
        tap(1)
        waitFor("ESTADO DESCIFRADO")
        compose.onNodeWithText("000001").assertExists()
        // The balance, formatted by Money.format, appears inside a longer text.
        compose.onNodeWithText(Money.format(balance), substring = true).assertExists()
    }
}
