/*
 * Runs the selling jobs of a demo-mode terminal with no server: reading a coin and its history,
 * topping up, charging a cart, and the refusal paths. setUp only builds a fresh container. Each
 * test first prepares MONEDA 1 through the coin repository and then starts MainActivity with the
 * demo and profile extras, so the UI opens on a coin that is already activated and loaded. Results
 * are checked against the rendered text, the view model's state, and the coin's rows in the
 * transaction repository. Some steps call the view model directly (payment method, keypad) instead
 * of tapping.
 */
package com.drabenia.nfccoin.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.drabenia.nfccoin.MainActivity
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.data.db.TransactionEntity
import com.drabenia.nfccoin.data.db.TransactionType
import com.drabenia.nfccoin.di.ServiceLocator
import com.drabenia.nfccoin.dropSingletons
import com.drabenia.nfccoin.nfc.SimulatedCoinBank
import com.drabenia.nfccoin.stubs.AndroidKeyStoreStandIn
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

/**
 * Issue 8's jobs from the started app on its first simulated coin (MONEDA 1): read, coin history,
 * top-up, charge; then insufficient balance, the courtesy reason and the small-amount prompt.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1100dp")
class SellingOnACoinTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each read goes back to ApplicationProvider.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var c: ServiceLocator.Container
    private lateinit var vm: MainViewModel
    /**
     * The uid that the transaction rows of MONEDA 1 are looked up by.
     */
    private val uid = "045A1100000001"

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        dropSingletons()
        ServiceLocator.init(app)
        c = ServiceLocator.get()
    }

    @After
    fun tearDown() = dropSingletons()

    /** The terminal in demo mode as [profile], on its home menu. */
    private fun start(profile: String) {
        // The demo flag and profile travel as intent extras. MainActivity reads them in onCreate,
        // run by setup().
        val intent = Intent(app, MainActivity::class.java).putExtra("demo", true).putExtra("perfil", profile)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The activity-scoped instance behind the screens, kept for direct calls and state reads.
        vm = ViewModelProvider(activity)[MainViewModel::class.java]
    }

    /** MONEDA 1 activated, with [balanceCents] loaded in cash when positive. */
    private fun coin(balanceCents: Long = 0) = runBlocking {
        // Coin 0 of the simulated bank is MONEDA 1. The tag is closed even if initialize or credit
        // throws.
        val tag = SimulatedCoinBank(app).present(0)
        try {
            c.coinRepository.initialize(tag)
            // A zero or negative balance leaves the coin activated but empty.
            if (balanceCents > 0) c.coinRepository.credit(tag, balanceCents, PaymentMethod.CASH)
        } finally {
            tag.close()
        }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * onNode fails unless exactly one node matches, so the label is narrowed to clickable nodes.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun rows(type: TransactionType): List<TransactionEntity> =
        runBlocking { c.transactionRepository.forCoin(uid) }.filter { it.type == type }

    @Test
    fun readsACoinAndItsHistory() {
        coin(balanceCents = 1500)
        start("BARRA")
        click("LEER MONEDA")
        click("MONEDA 1")
        waitFor("INFORMACIÓN DE LA MONEDA")
        // The 1500 cents loaded in cash, shown as 15,00.
        compose.onNodeWithText("15,00", substring = true).assertExists()
        compose.onNodeWithText("ACTIVA").assertExists()
        click("HISTORIAL DE LA MONEDA")
        // No server: this terminal's activation and cash top-up, with the offline notice.
        waitFor("2 operaciones")
        compose.onNodeWithText("solo lo que hizo este terminal.").assertExists()
        click("VOLVER")
        waitFor("INFORMACIÓN DE LA MONEDA")
    }

    @Test
    fun topsUpANewCoinPayingItsPriceOnce() {
        coin()
        // Set before the activity starts, so the top-up screens charge this 200-cent coin price.
        c.settings.coinPriceCents = 200
        start("RECARGA")
        click("RECARGAR")
        click("10 €")
        click("EFECTIVO")
        button("RECARGAR").performClick()
        click("MONEDA 1")
        waitFor("Saldo resultante")
        compose.onNodeWithText("PULSERA NUEVA ACTIVADA").assertExists()
        val credit = rows(TransactionType.CREDIT).single()
        assertEquals(1000L, credit.amountCents)
        assertEquals(200L, credit.coinFeeCents)
        // 1000 − 200 = 800: the first top-up of a new coin pays the coin price out of the amount.
        assertEquals(800L, credit.newBalanceCents)
        assertEquals(PaymentMethod.CASH, credit.paymentMethod)
        assertTrue(credit.signature.isNotBlank())
        // The tap is spent: HECHO leads home.
        click("HECHO")
        waitFor("MENÚ")
    }

    @Test
    fun chargesTheCartOnTap() {
        coin(balanceCents = 1000)
        start("BARRA")
        click("COBRAR")
        waitFor("AIGUA")
        // The summary row's button empties the cart.
        click("AIGUA")
        click("BORRAR")
        compose.waitForIdle()
        // Read after idling, so the state reflects the BORRAR click.
        assertTrue(vm.state.value.cart.isEmpty)
        click("AIGUA")
        click("AIGUA")
        button("COBRAR").performClick()
        click("MONEDA 1")
        waitFor("Saldo resultante")
        compose.onNodeWithText("Aigua x2").assertExists()
        compose.onNodeWithText("COBRAR").assertExists()
        // The tap is spent: the same coin again charges nothing more.
        click("MONEDA 1")
        compose.waitForIdle()
        val debit = rows(TransactionType.DEBIT).single()
        assertEquals(300L, debit.amountCents)
        assertEquals(700L, debit.newBalanceCents)
        // Two waters at 1,50 each: a 300-cent debit, and 1000 − 300 = 700 left.
        assertEquals("-1:2:150", debit.saleLines)
    }

    @Test
    fun aChargeAboveTheBalanceShowsItsOwnMessageAndWritesNothing() {
        coin(balanceCents = 100)
        start("BARRA")
        click("COBRAR")
        waitFor("AIGUA")
        click("AIGUA")
        button("COBRAR").performClick()
        click("MONEDA 1")
        // 100 cents available against 150 requested, so the charge is refused.
        waitFor("disponible 1,00 , solicitado 1,50")
        assertTrue(rows(TransactionType.DEBIT).isEmpty())
    }

    @Test
    fun courtesyNeedsItsReason() {
        coin()
        start("RECARGA")
        click("RECARGAR")
        click("5 €")
        // Called on the view model directly. Courtesy then needs a reason before it counts.
        vm.selectPaymentMethod(PaymentMethod.CORTESIA)
        // Without a reason there is no courtesy: cancelling leaves no method and nothing to confirm.
        click("CANCELAR")
        compose.waitForIdle()
        assertNull(vm.state.value.paymentMethod)
        button("RECARGAR").assertIsNotEnabled()
        vm.selectPaymentMethod(PaymentMethod.CORTESIA)
        click("ARTISTA")
        waitFor("CARGA ESPECIAL")
        button("RECARGAR").performClick()
        click("MONEDA 1")
        waitFor("Saldo resultante")
        val credit = rows(TransactionType.CREDIT).single()
        assertEquals(PaymentMethod.CORTESIA, credit.paymentMethod)
        assertEquals("Artista", credit.courtesyReason)
    }

    @Test
    fun aTinyTypedAmountAsksFirst() {
        coin()
        start("RECARGA")
        click("RECARGAR")
        click("EFECTIVO")
        // 0,50 typed on the keypad the view model keeps.
        vm.appendSeparator()
        vm.appendDigit(5)
        button("RECARGAR").performClick()
        // Only a VOLVER inside a dialog matches, so the prompt's own button is the one pressed.
        compose.onNode(hasText("VOLVER") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        assertNull(vm.state.value.smallAmountPrompt)
        // Declining clears the prompt and stays on the amount screen without writing a row.
        assertEquals(Screen.TOPUP_AMOUNT, vm.state.value.screen)
        button("RECARGAR").performClick()
        click("SÍ, RECARGAR 0,50 ")
        click("MONEDA 1")
        waitFor("Saldo resultante")
        assertEquals(50L, rows(TransactionType.CREDIT).single().amountCents)
    }
}
