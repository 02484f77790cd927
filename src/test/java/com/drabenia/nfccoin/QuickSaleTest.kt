/*
 * Runs quick sales, printer setup and history through MainActivity, started in demo mode with a
 * chosen profile. The container is read through ServiceLocator.get on every access. Printer
 * devices are planted in Robolectric's Bluetooth and USB shadows before the activity starts. The
 * app's printer choice lands in settings, and a later sale's receipt bytes are read from the
 * shadow socket and compared with EscPos.quickSaleReceipt. Sales are checked in the pending
 * direct-sale table, and history rows are inserted straight into the transaction DAO before the
 * menu opens.
 */
package com.drabenia.nfccoin

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Looper
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkManager
import androidx.test.core.app.ApplicationProvider
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.core.SaleLine
import com.drabenia.nfccoin.core.SaleLines
import com.drabenia.nfccoin.data.db.IncidentType
import com.drabenia.nfccoin.data.db.SyncStatus
import com.drabenia.nfccoin.data.db.TransactionEntity
import com.drabenia.nfccoin.data.db.TransactionType
import com.drabenia.nfccoin.di.ServiceLocator
import com.drabenia.nfccoin.print.EscPos
import com.drabenia.nfccoin.print.PrinterTransport
import com.drabenia.nfccoin.stubs.AndroidKeyStoreStandIn
import java.lang.reflect.Proxy
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

/** Issue 10 through the started app: quick sale with its receipts, printer setup, history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp") // room for the screen above the demo footer
class QuickSaleTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each access reads the container current at that moment, the one setUp builds.
     */
    private val c get() = ServiceLocator.get()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        dropSingletons()
        ServiceLocator.init(app)
    }

    @After
    fun tearDown() = dropSingletons()

    private fun startDemo(profile: String) {
        val intent = Intent(app, MainActivity::class.java).putExtra("demo", true).putExtra("perfil", profile)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * The UUID string the bonded printer's shadow socket is looked up by.
     */
    private val SPP = "00001101-0000-1000-8000-00805F9B34FB"

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aPrinterChosenInSetupIsSaved() {
        // Bluetooth connect permission is granted so the setup screen can list bonded devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("TM-P20")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
        // A USB printer with the system's permission already given.
        val serialReader = Class.forName("android.hardware.usb.IUsbSerialReader")
        // UsbDevice is built through its 16-argument declared constructor by reflection, with a
        // proxy that answers null to every call of the serial-reader interface. The identifier
        // saved later, 1208:514, comes from two of these arguments.
        val usb = UsbDevice::class.java.declaredConstructors.first { it.parameterCount == 16 }
            .apply { isAccessible = true }
            .newInstance("/dev/bus/usb/001/002", 1208, 514, 7, 1, 2, "EPSON", "TM-T20", "1.0", arrayOf<UsbConfiguration>(),
                Proxy.newProxyInstance(serialReader.classLoader, arrayOf(serialReader)) { _, _, _ -> null },
                false, false, false, false, false) as UsbDevice
        // The true argument grants the system's permission for this device.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(usb, true)
        startDemo("RECARGA")

        click("MENÚ")
        click("CONFIGURAR IMPRESORA")
        // Each transport's USAR ESTA stores both the transport and the identifier in settings and
        // shows them as configured.
        click("USB")
        click("USAR ESTA")
        assertEquals(PrinterTransport.USB, c.settings.printerTransport)
        assertEquals("1208:514", c.settings.printerIdentifier)
        compose.onNodeWithText("Configurada ahora: USB · 1208:514").assertIsDisplayed()

        click("BLUETOOTH")
        compose.onNodeWithText("TM-P20").assertIsDisplayed()
        click("USAR ESTA")
        assertEquals(PrinterTransport.BLUETOOTH, c.settings.printerTransport)
        assertEquals("00:11:22:33:44:55", c.settings.printerIdentifier)

        // The next receipt goes to the bonded printer's socket.
        click("VOLVER")
        sell("TARJETA", "AIGUA")
        // Reads what reached the socket the shadow device gives for SPP.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString(SPP))).outputStreamSink
        // Idles the main looper while waiting, then takes every available byte and compares it
        // with the receipt for one Aigua at 150 cents.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); sink.available() > 0 }
        val bytes = ByteArray(sink.available()).also { sink.read(it) }
        assertArrayEquals(EscPos.quickSaleReceipt(c.settings.eventName, listOf("Aigua"), "PRECIO: ${Money.format(150)}"), bytes)
    }

    /** From the home menu: quick sale, [products] into the cart, paid by [method], confirmed. */
    private fun sell(method: String, vararg products: String) {
        click("VENTA TICKET")
        waitFor(products.first())
        // Each product clicked adds one unit to the cart.
        products.forEach { click(it) }
        click(method)
        click("COBRAR")
    }

    /**
     * Only sales still pending upload are read.
     */
    private fun storedSales() = runBlocking { c.database.pendingDirectSaleDao().pending() }

    @Test
    fun aQuickSaleIsStoredForSyncAndPrintsAReceiptPerUnit() {
        // With the SIMULATED transport, the receipt appears in the TIQUE SIMULADO dialog.
        c.settings.printerTransport = PrinterTransport.SIMULATED
        startDemo("RECARGA")
        click("VENTA TICKET")
        waitFor("AIGUA")
        // Two AIGUA and one REFRESC: 2 × 150 + 200 = 500 cents.
        listOf("AIGUA", "AIGUA", "REFRESC").forEach { click(it) }
        click("EFECTIVO")
        // The change calculator: 5,00 paid with a 20 note.
        click("20 €")
        // 20,00 paid minus 5,00 gives 15,00 change.
        compose.onNodeWithText("15,00", substring = true).assertIsDisplayed()
        click("COBRAR")

        waitFor("TIQUE SIMULADO")
        val receipt = compose.onNodeWithText("PRECIO: 2,00", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        // One receipt per unit gives 3 units and 3 PRECIO lines, two of them for Aigua.
        assertEquals(3, Regex("PRECIO").findAll(receipt).count())
        assertEquals(2, Regex("Aigua").findAll(receipt).count())
        val sale = storedSales().single()
        assertEquals(500, sale.amountCents)
        assertEquals(500, sale.cashCents)
        // SaleLine(-1, 2, 150) and SaleLine(-2, 1, 200) match the two AIGUA at 150 and the one
        // REFRESC at 200.
        assertEquals(SaleLines.encode(listOf(SaleLine(-1, 2, 150), SaleLine(-2, 1, 200))), sale.saleLines)
        // A sale whose upload failed is handed out again.
        runBlocking { c.database.pendingDirectSaleDao().markRetryable(sale.clientSaleId, "sin respuesta") }
        // markRetryable leaves the sale pending, with status ERROR.
        assertEquals(SyncStatus.ERROR, storedSales().single().syncStatus)
        click("CERRAR")
        compose.onNodeWithText("TIQUE SIMULADO").assertDoesNotExist()
    }

    @Test
    fun withoutAPrinterACardSaleIsStoredAndSaysItsReceiptDidNotPrint() {
        startDemo("RECARGA")
        click("VENTA TICKET")
        waitFor("AIGUA")
        click("AIGUA")
        click("TARJETA")
        // Card needs no change.
        compose.onNodeWithText("Entregado").assertDoesNotExist()
        click("COBRAR")
        waitFor("el tique no se ha impreso", substring = true)
        val sale = storedSales().single()
        // A card sale puts the whole 150 in cardCents and none in cashCents.
        assertEquals(150, sale.cardCents)
        assertEquals(0, sale.cashCents)
    }

    @Test
    fun historyShowsMovementsAndIncidentsWithTheirSyncState() {
        runBlocking {
            val dao = c.database.transactionDao()
            val now = System.currentTimeMillis()
            // The credit is stored as SYNCED; the debit and the recorded incident are the two rows
            // shown as pending.
            dao.insert(TransactionEntity(uid = "045A1100000001", coinId = 1, eventId = 42, type = TransactionType.CREDIT,
                amountCents = 2000, previousBalanceCents = 0, newBalanceCents = 2000, counter = 1, timestamp = now - 60_000,
                syncStatus = SyncStatus.SYNCED))
            dao.insert(TransactionEntity(uid = "045A1100000001", coinId = 1, eventId = 42, type = TransactionType.DEBIT,
                amountCents = 300, previousBalanceCents = 2000, newBalanceCents = 1700, counter = 2, timestamp = now))
            c.transactionRepository.recordIncident(IncidentType.ROLLBACK, "045A1100000002", "contador atrasado")
        }
        startDemo("ORGANIZADOR")
        // The menu is longer than the screen.
        compose.onNodeWithText("HISTORIAL").performScrollTo().performClick()
        waitFor("RECARGA · 20,00", substring = true)
        compose.onNodeWithText("COBRO · 3,00", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Enviado").assertIsDisplayed()
        compose.onNodeWithText("INCIDENCIA · ROLLBACK").assertIsDisplayed()
        // Two rows show Pendiente de enviar, matching the 2 SIN ENVIAR card.
        compose.onAllNodesWithText("Pendiente de enviar").fetchSemanticsNodes().size.let { assertEquals(2, it) }
        // The top card counts what is not sent yet and sends it when tapped.
        click("2 SIN ENVIAR")
        // Exactly one work request is registered under the unique name coin-sync-now.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("coin-sync-now").get().size)
    }
}
