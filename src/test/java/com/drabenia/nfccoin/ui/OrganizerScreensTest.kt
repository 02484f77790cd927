/*
 * Drives the organiser's screens (live data, cash desks, access control, coin price and product
 * editor) from an app enrolled as organiser, with the server seeded with activity before
 * MainActivity starts. setUp enrols, probes the endpoint, then records a coin activation and a
 * 20,00 cash top-up with a closed shift for operator 2, a two-item sale for operator 3, and a
 * ticket scan for operator 4. It then switches to operator 1 and launches the activity. Each coin
 * step goes through sale, which syncs right away, so the server's figures are in place before any
 * screen fetches them. The tests assert against both the rendered text and the server's data,
 * fetched with the same enrolled client.
 */
package com.drabenia.nfccoin.ui

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.drabenia.nfccoin.MainActivity
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.di.ServiceLocator
import com.drabenia.nfccoin.dropSingletons
import com.drabenia.nfccoin.nfc.SimulatedCoinBank
import com.drabenia.nfccoin.stubs.AndroidKeyStoreStandIn
import com.drabenia.nfccoin.stubs.EventServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The organizer's screens, from the app enrolled as organizer against the event-server stand-in
 * after a top-up by Luis (taquilla, shift closed), a sale of two beers by Ana (barra) and a ticket
 * scanned by Pablo (portero).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class OrganizerScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Each test method runs on a new JUnit instance, so each gets its own server, container and
     * coin storage.
     */
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = EventServer().start(0)
    private lateinit var c: ServiceLocator.Container
    /**
     * Coin contents live in a HashMap owned by this test instance, so every test begins with
     * unwritten coins.
     */
    private val bank = SimulatedCoinBank(object : SimulatedCoinBank.Storage {
        val map = HashMap<String, String>()
        override fun read(key: String) = map[key]
        override fun write(key: String, value: String) { map[key] = value }
        override fun clear() = map.clear()
    })

    /** This shared machine is slow: a server round and a frame can take a while. */
    private val TIMEOUT = 30_000L

    /**
     * Asks the container for a client each time it is read, using the server's current base URL.
     */
    private val api get() = c.apiClientFor(server.baseUrl)!!

    /**
     * Sets only the id and name in settings. Coin steps that follow are made under this operator.
     */
    private fun asOperator(id: Long, name: String) { c.settings.operatorId = id; c.settings.operatorName = name }

    /**
     * Presents coin 0, runs the step, and closes the tag even if the step throws. It then uploads
     * pending transactions so the server sees the step at once.
     */
    private fun sale(block: suspend (com.drabenia.nfccoin.nfc.CoinTag) -> Unit) = runBlocking {
        val tag = bank.present(0)
        try { block(tag) } finally { tag.close() }
        c.synchronizer.syncPendingTransactions()
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        dropSingletons()
        ServiceLocator.init(app)
        c = ServiceLocator.get()
        c.settings.serverUrl = server.baseUrl
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Enrolment with the organiser PIN must come first: the sales below are uploaded through
        // the enrolled client.
        c.provisioningStore.apply(runBlocking { api.enroll("1234", c.settings.terminalId, c.terminalIdentity.publicKeyBase64(), "Caja 1") })
        runBlocking { c.endpointRouter.probe(force = true) }
        asOperator(2, "Luis")
        sale { c.coinRepository.initialize(it) }
        sale { c.coinRepository.credit(it, 2000, PaymentMethod.CASH) }
        // Closes operator 2's shift, with their totals since time 0 and 2000 cents declared, so
        // the taquilla desk shows as closed.
        runBlocking { c.shiftRepository.close(2L, "Luis", 0L, c.shiftRepository.totals(2L, 0L), 2000, "RECARGA") }
        asOperator(3, "Ana")
        // A 600-cent debit. The live-data test reads it as two products totalling 6,00 €.
        sale { c.coinRepository.debit(it, 600, "1:2:300") }
        runBlocking { api.validateTicket("T0001", "scan-1", 4L) }
        asOperator(1, "Marta")
        // Operator 1 is set last, so the activity opens as the organiser.
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        server.stop()
        dropSingletons()
    }

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(TIMEOUT) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The node described as [description], once it is there. */
    private fun described(description: String) = compose.onNodeWithContentDescription(description).also {
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * performScrollTo throws when the node has no scrollable parent. That failure is ignored and
     * the click still happens.
     */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** The server's charge products in order; idling first lets the view model's work on the main looper run. */
    private fun serverProducts() = compose.waitForIdle().let { runBlocking { api.fetchProductCatalog()!! } }.products
        .filter { it.kind == "CHARGE" }.sortedBy { it.position }

    @Test
    fun liveDataShowsTheEventTotalsByProductAndRefreshes() {
        click("DATOS EN VIVO")
        waitFor("CERVEZA")
        waitFor("2 productos")
        waitFor("6,00 €")
        asOperator(3, "Ana")
        // One more 300-cent sale: 2 + 1 = 3 products and 6,00 + 3,00 = 9,00 €.
        sale { c.coinRepository.debit(it, 300, "1:1:300") }
        click("ACTUALIZAR")
        waitFor("3 productos")
        waitFor("9,00 €")
    }

    @Test
    fun cashDesksListEachProfileWithItsFiguresAndTotals() {
        click("OPERADORES")
        click("TAQUILLA")
        waitFor("Luis")
        waitFor("CERRADA")
        click("Luis")
        waitFor("CAJA DE LUIS")
        waitFor("TOTAL RECARGAS")
        // The 2000-cent top-up from setUp, shown as 20,00.
        waitFor("20,00", substring = true)
        click("VOLVER")
        click("VOLVER")
        click("BARRA")
        waitFor("Ana")
        waitFor("ABIERTA")
        click("Ana")
        waitFor("TURNO DE ANA")
        waitFor("Cerveza x 2")
        click("VOLVER")
        waitFor("VER TOTALES")
        click("VER TOTALES")
        waitFor("TODAS LAS BARRA")
        waitFor("Total cobrado")
        waitFor("6,00", substring = true)
    }

    @Test
    fun accessControlShowsTheTicketCountsAndOnePortersScans() {
        click("OPERADORES")
        click("CONTROL DE ACCESO")
        waitFor("Pablo")
        compose.onNodeWithText("VENDIDAS").assertExists()
        // With substring off, these counts must be whole texts on screen.
        waitFor("3")
        waitFor("2")
        click("Pablo")
        waitFor("PORTERO PABLO")
        waitFor("ENTRADAS VALIDADAS POR EL")
        waitFor("1")
    }

    @Test
    fun theCoinPriceIsSavedOnTheServerAndTheSettingsFollow() {
        click("CONFIGURAR MONEDA")
        compose.onNode(hasSetTextAction()).performTextReplacement("2,50")
        click("GUARDAR VALOR")
        waitFor("Valor guardado")
        // 2,50 typed in the field is stored on the server as 250 cents.
        assertEquals(250L, runBlocking { api.fetchProvisioning(null) }!!.coinPriceCents)
        // The save asked for a sync; once it runs, the terminal holds the new price.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("coin-sync-now").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // Settings change only after the released sync has run, so this is polled.
        compose.waitUntil(TIMEOUT) { c.settings.coinPriceCents == 250L }
    }

    @Test
    fun theProductsEditorAddsEditsDeletesAndReordersAndPublishes() {
        click("EDITAR IMPORTES")
        waitFor("Bocadillo")
        click("AÑADIR PRODUCTO")
        compose.onNodeWithText("Nombre").performTextReplacement("Zumo")
        compose.onNodeWithText("Precio").performTextReplacement("2,00")
        compose.onNodeWithContentDescription("Color Verde").performClick()
        click("GUARDAR")
        waitFor("Precios publicados.")
        // Polled because the publish reaches the server asynchronously. colorIndex 4 is what the
        // test expects for the green swatch.
        compose.waitUntil(TIMEOUT) { serverProducts().any { it.name == "Zumo" && it.priceCents == 200L && it.colorIndex == 4 } }
        // The publish keeps Cerveza's category, alcohol and consumption type; Zumo has the server's
        // id here at once.
        val cerveza = serverProducts().single { it.name == "Cerveza" }
        assertEquals(Triple("Bebidas", true, 0), Triple(cerveza.category, cerveza.containsAlcohol, cerveza.consumptionType))
        // The local row carries the server's id straight after the publish.
        assertEquals(serverProducts().single { it.name == "Zumo" }.id, runBlocking { c.productRepository.all() }.single { it.name == "Zumo" }.id)

        described("Editar Zumo").performClick()
        compose.onNodeWithText("Nombre").performTextReplacement("Zumo natural")
        click("GUARDAR")
        compose.waitUntil(TIMEOUT) { serverProducts().any { it.name == "Zumo natural" } }

        described("Eliminar Zumo natural").performClick()
        compose.waitUntil(TIMEOUT) { serverProducts().none { it.name.startsWith("Zumo") } }

        // Cerveza dragged below Agua.
        described("Mantén pulsado y arrastra para mover Cerveza").performTouchInput {
            // Holding 1000 ms and then moving 8 × 9 = 72 px down drags Cerveza from first to
            // second place, below Agua.
            down(center)
            advanceEventTime(1_000)
            repeat(8) { moveBy(Offset(0f, 9f)) }
            up()
        }
        compose.waitUntil(TIMEOUT) { serverProducts().map { it.name } == listOf("Agua", "Cerveza", "Bocadillo") }
        // The local order matches the published one.
        assertEquals(listOf("Agua", "Cerveza", "Bocadillo"), runBlocking { c.productRepository.all() }
            .filter { it.kind.name == "CHARGE" }.sortedBy { it.position }.map { it.name })
    }

    @Test
    fun withoutTheServerTheScreensSayWhatTheyCanDo() {
        // Stopped after the activity has started, so every screen that follows meets an
        // unreachable server.
        server.stop()
        click("DATOS EN VIVO")
        waitFor("SIN SERVIDOR", substring = true)
        click("VOLVER")
        click("OPERADORES")
        click("TAQUILLA")
        waitFor("Sin conexion con el servidor", substring = true)
        compose.onNodeWithText("VOLVER").performClick()
        compose.onNodeWithText("VOLVER").performClick()
        click("CONFIGURAR MONEDA")
        compose.onNode(hasSetTextAction()).performTextReplacement("2")
        click("GUARDAR VALOR")
        waitFor("No se ha podido guardar", substring = true)
        click("VOLVER")
        click("EDITAR IMPORTES")
        click("AÑADIR PRODUCTO")
        compose.onNodeWithText("Nombre").performTextReplacement("Zumo")
        compose.onNodeWithText("Precio").performTextReplacement("2")
        click("GUARDAR")
        // Without a server the product is kept only on this terminal and still appears in the
        // list.
        waitFor("Guardado en este terminal", substring = true)
        waitFor("Zumo")
    }

    @Test
    fun aCoinPriceThatDoesNotParseIsNotPublished() {
        click("CONFIGURAR MONEDA")
        compose.onNode(hasSetTextAction()).performTextReplacement("2,5,0")
        click("GUARDAR VALOR")
        waitFor("Valor no valido", substring = true)
        // The unparseable 2,5,0 leaves the server's price at 100 cents.
        assertEquals(100L, runBlocking { api.fetchProvisioning(null) }!!.coinPriceCents)
    }

    @Test
    fun aProductWithoutANameIsNotSaved() {
        click("EDITAR IMPORTES")
        waitFor("Bocadillo")
        click("AÑADIR PRODUCTO")
        compose.onNodeWithText("Precio").performTextReplacement("2,00")
        click("GUARDAR")
        waitFor("El nombre no puede estar vacio")
        // The rejected save leaves the server's three products, in their original order.
        assertEquals(listOf("Cerveza", "Agua", "Bocadillo"), serverProducts().map { it.name })
    }
}
