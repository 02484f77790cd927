/*
 * Exercises operator sign-in, shift switching, drawer counting and operator retirement through
 * MainActivity, on a terminal enrolled against the event server. start enrols, runs an optional
 * hook, syncs once, seeds the operator and cash desk into settings, and only then launches the
 * activity, so each screen opens in the state the test set up. Outcomes are read from the UI, from
 * settings, from the local shift closure table and from the server's state. A sync that the app
 * asks for is released by hand through WorkManager's test driver, just as the background sync
 * tests do.
 */
package com.drabenia.nfccoin.ui

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.drabenia.nfccoin.MainActivity
import com.drabenia.nfccoin.data.ShiftRepository
import com.drabenia.nfccoin.data.db.SyncStatus
import com.drabenia.nfccoin.di.ServiceLocator
import com.drabenia.nfccoin.dropSingletons
import com.drabenia.nfccoin.stubs.AndroidKeyStoreStandIn
import com.drabenia.nfccoin.stubs.EventServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Operators and shifts through MainActivity on a terminal enrolled with the event-server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp") // every screen fits without scrolling
class OperatorsAndShiftsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Each test method runs on a new JUnit instance, so each gets its own server and container.
     */
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = EventServer().start(0)
    private lateinit var c: ServiceLocator.Container

    @Before
    fun setUp() {
        // The key store replacement and the dropped singletons precede ServiceLocator.init, so
        // each test's container starts fresh. WorkManager is initialised before any activity can
        // enqueue work.
        AndroidKeyStoreStandIn.install()
        dropSingletons()
        ServiceLocator.init(app)
        c = ServiceLocator.get()
        c.settings.serverUrl = server.baseUrl
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() {
        server.stop()
        dropSingletons()
    }

    /** Enrolled as the organiser's terminal with the signed lists, [operator] on shift, then started. */
    private fun start(operator: Pair<Long, String>? = null, deskId: Long? = null, before: suspend () -> Unit = {}) {
        // The order is enrol, then before, then sync. Anything the hook stores is uploaded by that
        // single sync along with the signed lists it brings back. In the counting test this is how
        // the earlier desk closure becomes the server's expected figure.
        runBlocking {
            c.provisioningStore.apply(
                c.apiClientFor(server.baseUrl)!!.enroll("1234", c.settings.terminalId, c.terminalIdentity.publicKeyBase64(), "Caja 1"),
            )
            before()
            c.synchronizer.syncPendingTransactions()
        }
        // Settings are seeded after the sync and before the activity, so the app starts with that
        // operator already on shift. shiftOpenedAtMs = 1 gives the switching test a known opening
        // time to compare.
        operator?.let { (id, name) -> c.settings.operatorId = id; c.settings.operatorName = name; c.settings.shiftOpenedAtMs = 1L }
        deskId?.let { c.settings.activeCashDeskId = it; c.settings.activeCashDeskName = "Taquilla $it" }
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Taps each label in turn. Each onNodeWithText fails if the label is missing or appears more
     * than once.
     */
    private fun tap(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).performClick() }

    /**
     * The same label can be on a title as well as a button, so only the first clickable match is
     * used.
     */
    private fun button(text: String) = compose.onAllNodesWithText(text).filter(hasClickAction()).onFirst()

    /**
     * Waits up to 20 s. With substring false the whole text must match.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun closures() = runBlocking { c.database.shiftClosureDao().recent() }

    /**
     * Reads the server's desk list for a role and returns whether the named entry is open. single
     * throws if that name is missing or repeated.
     */
    private fun cajaOpen(role: String, name: String): Boolean {
        val cajas = server.state.cajas(role).body.getJSONArray("cajas")
        return (0 until cajas.length()).map { cajas.getJSONObject(it) }.single { it.getString("name") == name }.getBoolean("abierta")
    }

    @Test
    fun signsInWithAPinOnTheProfileTheRoleAllowsAndTellsTheServer() {
        start()
        compose.onNodeWithText("ABRIR TURNO").assertIsDisplayed()
        tap("1", "1", "1", "1", "ENTRAR")
        // The wrong PIN is rejected and no operator is stored.
        waitFor("Clave incorrecta.")
        assertNull(c.settings.operatorId)
        // Ana is BARRA: on the organiser's terminal her shift opens on Barra.
        tap("1", "3", "5", "7", "ENTRAR")
        waitFor("COBRAR")
        compose.onNodeWithText("BARRA").assertIsDisplayed()
        compose.onNodeWithText("DATOS EN VIVO").assertDoesNotExist()
        assertEquals(3L, c.settings.operatorId)
        compose.waitUntil(10_000) { cajaOpen("BARRA", "Ana") }
    }

    @Test
    fun switchingProfileClosesTheShiftAndOpensTheNextOne() {
        start(operator = 1L to "Marta")
        compose.onNodeWithText("ORGANIZADOR").assertIsDisplayed()
        tap("MENÚ", "CAMBIAR A BARRA")
        waitFor("COBRAR")
        val closure = closures().single()
        // The closure records the outgoing operator's name and role and the opening time of 1 that
        // start seeded.
        assertEquals(listOf("Marta", "ORGANIZADOR", 1L), listOf(closure.operatorName, closure.role, closure.openedAtMs))
        // The new shift opens no earlier than the old one closed.
        assertTrue(closure.closedAtMs <= c.settings.shiftOpenedAtMs)
    }

    @Test
    fun countingTheDeskDeclaresTheCashAgainstTheServersFigureAndSyncsTheSignedClosure() {
        // An earlier shift at desk 1 left 100,00 of float and 50,00 of cash top-ups: 150,00 expected.
        start(operator = 2L to "Luis", deskId = 1L) {
            // Stores 10000 cents of float and 5000 cents of cash top-ups. The expected drawer is
            // 10000 + 5000 = 15000 cents, shown as 150,00.
            c.shiftRepository.close(2L, "Luis", 0L, ShiftRepository.Totals(topupCashCents = 5000), 15000, "RECARGA",
                openingCashCents = 10000, cashDeskId = 1L, kind = "SHIFT")
        }
        tap("MENÚ", "CONTAR CAJÓN")
        waitFor("Debería haber en el cajón (toda la taquilla)")
        compose.onNodeWithText("150,00", substring = true).assertExists()
        // Nothing declared yet: counting cannot be confirmed.
        button("CONTAR CAJÓN").assertIsNotEnabled()
        tap("1", "4", "9")
        // Keys 1, 4, 9 declare 149,00. That is 149 − 150 = −1,00 against the expected drawer.
        compose.onNodeWithText("DIFERENCIA -1,00", substring = true).assertExists()
        button("CONTAR CAJÓN").performClick()
        // The shift is over: Luis is signed off, the closure stored, and the sync it asked for uploads it.
        waitFor("ABRIR TURNO")
        assertNull(c.settings.operatorId)
        val count = closures().single { it.kind == "COUNT" }
        // 149,00 is stored as 14900 cents, on desk 1, for operator 2.
        assertEquals(listOf(2L, 14900L, 1L), listOf(count.operatorId, count.declaredCashCents, count.cashDeskId))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("coin-sync-now").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // Polled until every local closure, old and new, is marked synced.
        compose.waitUntil(10_000) { closures().all { it.syncStatus == SyncStatus.SYNCED } }
        // Two shifts on desk 1 at the server: the one uploaded in start and the count.
        assertEquals(2, runBlocking { c.apiClient!!.fetchCashDeskStatus(1L) }!!.shifts)
    }

    @Test
    fun retiresAnOperatorAndRefreshesTheList() {
        start(operator = 1L to "Marta")
        tap("DAR DE BAJA OPERADOR", "Pablo  ·  Portero")
        button("DAR DE BAJA").performClick()
        waitFor("Pablo ya no puede abrir turno", substring = true)
        compose.onNodeWithText("Pablo  ·  Portero").assertDoesNotExist()
        // The local list drops from four operators to three after the refresh.
        assertEquals(listOf("Marta", "Luis", "Ana"), c.operatorStore.current().operators.map { it.name })
    }

    @Test
    fun nobodyRetiresThemselvesAndTheServersRefusalIsShown() {
        start(operator = 1L to "Marta")
        tap("DAR DE BAJA OPERADOR", "Marta  ·  Organizador")
        button("DAR DE BAJA").performClick()
        waitFor("No puedes darte de baja a ti mismo.")
        // Ana was retired from the event panel after this terminal's list was fetched.
        server.state.retireOperator(server.state.terminalFor(c.settings.apiToken)!!, 3L)
        tap("Ana  ·  Barra")
        button("DAR DE BAJA").performClick()
        waitFor("Esa persona ya no esta en el evento.")
        // Neither refusal changes the local list: all four operators remain.
        assertEquals(4, c.operatorStore.current().operators.size)
    }
}
