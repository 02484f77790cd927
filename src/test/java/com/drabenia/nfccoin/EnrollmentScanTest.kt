/*
 * Checks enrollment by PIN, by scanned QR and by typed server address, then the shared-desk and
 * ticket scans and leaving the event. Each test runs through a started MainActivity against a
 * local EventServer. setUp rebuilds the container, swaps WorkManager for its test version and
 * grants the camera permission. start also fetches the activity's MainViewModel, so tests can read
 * its state and call simulateTap. A scan renders a ZXing bit matrix into a bitmap and shows it to
 * FakeCamera as one frame; the scan counts as done once every frame is closed.
 */
package com.drabenia.nfccoin

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.drabenia.nfccoin.core.TerminalRole
import com.drabenia.nfccoin.data.db.ScannedTicketEntity
import com.drabenia.nfccoin.di.ServiceLocator
import com.drabenia.nfccoin.nfc.SimulatedCoinBank
import com.drabenia.nfccoin.stubs.AndroidKeyStoreStandIn
import com.drabenia.nfccoin.stubs.EventServer
import com.drabenia.nfccoin.stubs.FakeCamera
import com.drabenia.nfccoin.ui.MainViewModel
import com.drabenia.nfccoin.ui.MainViewModelFactory
import com.drabenia.nfccoin.ui.PendingOperation
import com.drabenia.nfccoin.ui.Screen
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Enrollment, the scan screens and leaving the event, from the started app against the event-server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class EnrollmentScanTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Port 0 lets the system pick a free port; baseUrl carries it, and the server is stopped in
     * tearDown or earlier by a test.
     */
    private val server = EventServer().start(0)
    private lateinit var c: ServiceLocator.Container
    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        dropSingletons()
        ServiceLocator.init(app)
        c = ServiceLocator.get()
        // Sync requests are queued, not run.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Camera permission is granted to the application through its shadow, so the scan screens
        // find it already held.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        server.stop()
        dropSingletons()
    }

    /** Enrolled before the app starts, as a terminal that signed up earlier. */
    private fun enrolledAs(code: String) = runBlocking {
        // Blocks until both the enroll call and the apply of its payload finish; the `!!` throws
        // if apiClientFor gives no client.
        c.settings.serverUrl = server.baseUrl
        c.provisioningStore.apply(
            c.apiClientFor(server.baseUrl)!!.enroll(code, c.settings.terminalId, c.terminalIdentity.publicKeyBase64(), "Puerta")
        )
    }

    private fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the activity as store owner, the provider returns the view model already stored
        // there for this class if there is one.
        vm = ViewModelProvider(activity, MainViewModelFactory(activity))[MainViewModel::class.java]
    }

    /**
     * onNodeWithText fails when more than one node carries the text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun waitFor(text: String) = waitUntil {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The view model's work comes back on the main looper, which a paused looper runs only when idled. */
    private fun waitUntil(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** The camera sees a QR of [text]; the scan screen's analyzer reads it. */
    private fun scan(text: String) {
        compose.waitForIdle()
        // Encodes text as a 240×240 QR bit matrix.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Pixel i is read from column i % 240 and row i / 240, row by row as createBitmap expects;
        // for example i = 241 is column 1, row 1.
        val pixels = IntArray(240 * 240) { if (bits[it % 240, it / 240]) Color.BLACK else Color.WHITE }
        val frames = FakeCamera.show(Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888))
        // Exactly one frame must have been handed out; waiting until it is closed means the
        // analyzer is done with it.
        assertEquals(1, frames.size)
        waitUntil { frames.all { it.closed } }
    }

    @Test
    fun enrollsWithThePinOnTheFoundServerAndLandsOnTheRolesHome() {
        // Only the URL is set and nothing is enrolled, so the flow starts from ENTRAR AL EVENTO.
        c.settings.serverUrl = server.baseUrl
        start()
        click("ENTRAR AL EVENTO")
        waitFor("Conectado")
        compose.onNodeWithText("PIN").performTextInput("9753")
        click("ENTRAR")
        waitFor("VALIDAR ENTRADA")
        assertTrue(c.provisioningStore.isEnrolled())
        // PIN 9753 enrolls this terminal as PORTERO of the seeded event.
        assertEquals(TerminalRole.PORTERO, c.settings.role)
        assertEquals("Fiesta de prueba", c.settings.eventName)
    }

    @Test
    fun aWrongPinShowsTheServersRefusal() {
        c.settings.serverUrl = server.baseUrl
        start()
        click("ENTRAR AL EVENTO")
        waitFor("Conectado")
        compose.onNodeWithText("PIN").performTextInput("0000")
        click("ENTRAR")
        waitFor("Ese PIN no es de nadie")
        // The refused PIN leaves the terminal unenrolled.
        assertFalse(c.provisioningStore.isEnrolled())
    }

    @Test
    fun theEventsQrEnrolls() {
        c.settings.serverUrl = server.baseUrl
        start()
        click("ESCANEAR QR DEL EVENTO")
        // A role's poster carries its enrollment code.
        scan("TAQUILLA-4M9D")
        waitFor("RECARGAR")
        // The taquilla code enrolls the terminal as RECARGA.
        assertEquals(TerminalRole.RECARGA, c.settings.role)
    }

    @Test
    fun withoutTheCameraTheServersAddressIsTyped() {
        start()
        click("ESCANEAR QR DEL EVENTO")
        // Typing replaces the camera: the address typed into Servidor is searched, and after the
        // PIN it is the one kept in settings.
        click("INTRODUCIR CÓDIGO QR")
        compose.onNodeWithText("Servidor").performTextInput(server.baseUrl)
        click("BUSCAR SERVIDOR")
        waitFor("Conectado")
        compose.onNodeWithText("PIN").performTextInput("1357")
        click("ENTRAR")
        waitFor("COBRAR")
        assertEquals(TerminalRole.BARRA, c.settings.role)
        assertEquals(server.baseUrl, c.settings.serverUrl)
    }

    @Test
    fun aDeskQrJoinsTheDeskOfTheSignedListAndNotOneOfAnotherEvent() {
        enrolledAs("TAQUILLA-4M9D")
        start()
        click("MENÚ")
        click("TAQUILLA COMPARTIDA")
        // The two QRs differ only in e, 99 then 42; only the second is accepted, and it sets desk
        // 1.
        scan("instantap://desk?e=99&d=1&t=d48f63b2e96f")
        waitFor("Esa taquilla es de otro evento")
        assertEquals(null, c.settings.activeCashDeskId)
        scan("instantap://desk?e=42&d=1&t=d48f63b2e96f")
        waitFor("· Taquilla 1")
        assertEquals(1L, c.settings.activeCashDeskId)
    }

    @Test
    fun theStartedAppProbesItsServerForTheFooter() {
        enrolledAs("PUERTA-2H8X")
        start()
        // Exact match on SERVIDOR, not a substring.
        waitUntil { compose.onAllNodesWithText("SERVIDOR").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aTicketIsValidatedOnlineAndAMinorsEntitlementWaitsForTheWristband() {
        enrolledAs("PUERTA-2H8X")
        // The access configuration is fetched and stored before the app starts; store must report
        // true.
        assertTrue(c.accessConfigStore.store(c.apiClient!!.fetchAccessConfig()!!))
        // Bank coin 0 is initialized and closed before the app starts, so the simulated tap below
        // meets an activated coin.
        SimulatedCoinBank(app).present(0).let { runBlocking { try { c.coinRepository.initialize(it) } finally { it.close() } } }
        start()
        click("VALIDAR ENTRADA")
        scan("E.42.T0003")
        // Waits on view model state rather than on text; the pending operation must be a mandatory
        // Entitle before bank coin 0 is tapped.
        waitUntil { vm.state.value.screen == Screen.TAP }
        val entitle = vm.state.value.pending as PendingOperation.Entitle
        assertTrue(entitle.mandatory)
        vm.simulateTap(0)
        waitFor("PULSERA GRABADA")
        // The ticket's entitlement is recorded as granted once the wristband is written.
        assertTrue(runBlocking { c.coinRepository.entitlementGranted("T0003") })
    }

    @Test
    fun aUsedTicketIsRefusedAndWithoutServerTheLocalCopyDecides() {
        enrolledAs("PUERTA-2H8X")
        assertTrue(c.accessConfigStore.store(c.apiClient!!.fetchAccessConfig()!!))
        // Validating the ticket on the server first makes the app's scan meet a ticket that was
        // already used.
        runBlocking { c.apiClient!!.validateTicket("E.42.T0001", "earlier", null) }
        start()
        click("VALIDAR ENTRADA")
        scan("E.42.T0001")
        waitFor("ENTRADA YA USADA")
        // A refusal keeps the app on the validate screen, ready for the next scan.
        assertEquals(Screen.TICKET_VALIDATE, vm.state.value.screen)
        // With the server stopped, the next scan has to be answered from the stored access
        // configuration.
        server.stop()
        scan("E.42.T0002")
        waitFor("Sin conexion")
    }

    @Test
    fun leavingTheEventRetiresTheTerminalUnlessDataIsPending() {
        enrolledAs("PUERTA-2H8X")
        runBlocking {
            // One offline-granted scan left unsynced, so leaving is blocked with a count of 1.
            c.scannedTicketDao.insert(ScannedTicketEntity(code = "T0002", qr = "T0002", scannedAtMs = 1L, grantedOffline = true))
        }
        start()
        click("MENÚ")
        click("SALIR DEL EVENTO")
        waitFor("Quedan 1 operaciones sin enviar")
        click("ENTENDIDO")
        assertTrue(c.provisioningStore.isEnrolled())

        // Marking every pending scan synced clears the block; the second attempt then asks for
        // confirmation behind a button with the same label.
        runBlocking { c.scannedTicketDao.markSynced(c.scannedTicketDao.pending().map { it.clientScanId }) }
        click("MENÚ")
        click("SALIR DEL EVENTO")
        waitFor("dejara de pertenecer")
        click("SALIR DEL EVENTO")
        waitUntil { vm.state.value.screen == Screen.ENROLLMENT }
        assertFalse(c.provisioningStore.isEnrolled())
        // The server confirmed the retirement: no request to revoke it from the panel.
        assertEquals("Fuera del evento. Escanea el cartel del evento o del rol que toque.", vm.state.value.info)
    }
}
