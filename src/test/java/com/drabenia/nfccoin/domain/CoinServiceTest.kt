/*
 * Exercises CoinService directly on simulated coins, with no ledger and no database. The bank
 * keeps each coin's memory in a map. onCoin presents coin 0, runs the block and closes the tag,
 * which saves the memory, so each call is a separate tap and state carries over only through that
 * map. service() builds a fresh CoinService from the same key provider each time, so results
 * depend only on coin memory. The tests cover initialization, read protection, top-up, debit,
 * grants, charges using stored consumptions, refund, diagnostics, and error paths that must leave
 * the coin unchanged.
 */
package com.drabenia.nfccoin.domain

import com.drabenia.nfccoin.core.CoinEntitlements
import com.drabenia.nfccoin.core.CoinException
import com.drabenia.nfccoin.core.CoinPrice
import com.drabenia.nfccoin.core.EntitlementGrant
import com.drabenia.nfccoin.core.SlotId
import com.drabenia.nfccoin.crypto.CoinKeyDerivation
import com.drabenia.nfccoin.crypto.InMemoryMasterKeyProvider
import com.drabenia.nfccoin.nfc.CoinTag
import com.drabenia.nfccoin.nfc.Ntag213Protection
import com.drabenia.nfccoin.nfc.SimulatedCoinBank
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Coin operations on the app's simulated coins (SimulatedCoinBank over FakeCoinTag). */
class CoinServiceTest {
    /**
     * The default key for every service built by service(); the other-company test builds a
     * different one.
     */
    private val key = ByteArray(32) { it.toByte() }
    private val provider = InMemoryMasterKeyProvider(key)
    private val bank = SimulatedCoinBank(object : SimulatedCoinBank.Storage {
        val map = HashMap<String, String>()
        override fun read(key: String) = map[key]
        override fun write(key: String, value: String) { map[key] = value }
        override fun clear() = map.clear()
    })

    /**
     * testCoinsUntilMs defaults to 0, so test-flagged coins fall outside their window unless a
     * test opens it.
     */
    private fun service(
        p: InMemoryMasterKeyProvider = provider,
        testCoinsUntilMs: () -> Long = { 0L },
    ) = CoinService(CoinKeyDerivation(p), testCoinsUntilMs = testCoinsUntilMs)

    /** Runs [block] on coin 0 freshly presented, then takes it away (which saves its memory). */
    private fun <T> onCoin(failWriteAfter: Int? = null, block: suspend (CoinTag) -> T): T = runBlocking {
        // failWriteAfter makes the simulated tag fail partway through a write, as if the coin were
        // pulled away.
        val tag = bank.present(0, failWriteAfter)
        try { block(tag) } finally { tag.close() }
    }

    /**
     * Every coin made here gets coin id 1001 and starts at counter 1 in slot A.
     */
    private fun newCoin(balance: Long = 0, flags: Int = 0, s: CoinService = service()) =
        onCoin { s.initializeCoin(it, coinId = 1001, initialBalanceCents = balance, initialFlags = flags) }

    private fun balance() = onCoin { service().readBalance(it) }.newBalanceCents

    /**
     * The AssertionError thrown by fail is also caught here, and is rethrown unless it is the
     * expected type. Any other unexpected exception likewise fails the test with its own cause.
     */
    private inline fun <reified E : Throwable> assertThrows(block: () -> Unit) {
        try { block(); fail("expected ${E::class.simpleName}") } catch (e: Throwable) {
            if (e !is E) throw e
        }
    }

    @Test
    fun initializesABlankCoinThatReadsBackAfterBeingTakenAway() {
        val init = newCoin(balance = 300)
        assertEquals(OperationType.INITIALIZE, init.type)
        assertEquals(1L, init.counter)
        assertEquals(SlotId.A, init.slotWritten)

        val read = onCoin { service().readBalance(it) }
        assertEquals(1001L, read.coinId)
        assertEquals(InMemoryMasterKeyProvider.DEFAULT_TEST_EVENT_ID, read.eventId)
        assertEquals(300L, read.newBalanceCents)
        assertArrayEquals(SimulatedCoinBank.UIDS[0], read.uid)
    }

    @Test
    fun readProtectionIsArmedAndCheckedWithTheCoinsPassword() {
        val keys = CoinKeyDerivation(provider).derive(SimulatedCoinBank.UIDS[0])
        // Protection is armed in one tap and checked in the next. Without authentication the
        // protected read must fail, while the derived password authenticates and the status
        // reports read protection.
        onCoin { Ntag213Protection.configureTagProtection(it, keys, protectReads = true) }
        onCoin { tag ->
            assertThrows<CoinException.AuthenticationFailed> { tag.readPage(0x29) }
            assertTrue(tag.authenticate(keys.pwd, keys.pack))
            assertTrue(Ntag213Protection.readProtectionStatus(tag).readProtected)
        }
    }

    @Test
    fun topUpTakesTheCoinPriceOnlyOnce() {
        newCoin()
        // Worked: 2000 credited minus the 500 price gives 1500 and sets the paid flag. The next
        // top-up of 1000 finds the flag set, takes no fee and reaches 2500.
        val first = onCoin { service().credit(it, 2000, coinPriceCents = 500) }
        assertEquals(500L, first.coinFeeCents)
        assertEquals(1500L, first.newBalanceCents)
        assertTrue(CoinPrice.alreadyPaid(first.newFlags.toInt()))

        val second = onCoin { service().credit(it, 1000, coinPriceCents = 500) }
        assertEquals(0L, second.coinFeeCents)
        assertEquals(2500L, second.newBalanceCents)
        assertEquals(first.counter + 1, second.counter)
        assertEquals(2500L, balance())
    }

    @Test
    fun debitLowersTheBalanceAndStampsMilliseconds() {
        newCoin(balance = 1000)
        val before = System.currentTimeMillis()
        // 1000 minus 350 leaves 650, on the coin as well as in the result.
        val debit = onCoin { service().debit(it, 350) }
        assertEquals(OperationType.DEBIT, debit.type)
        assertEquals(1000L, debit.previousBalanceCents)
        assertEquals(650L, debit.newBalanceCents)
        // OperationResult.timestamp is read as epoch milliseconds downstream.
        assertTrue(debit.timestamp in before..System.currentTimeMillis())
        assertEquals(650L, balance())
    }

    @Test
    fun grantAddsEntitlementsWithoutTouchingTheBalance() {
        newCoin(balance = 500)
        val grant = onCoin {
            // daysMask 0b101 sets bits 0 and 2, so hasDay is true for days 0 and 2 and false for
            // day 1. The balance of 500 is left as it was.
            service().grant(it, EntitlementGrant(daysMask = 0b101, accessClass = 2, consumptions = intArrayOf(3), minor = false))
        }
        assertEquals(OperationType.ENTITLE, grant.type)
        assertEquals(500L, grant.newBalanceCents)
        val e = grant.newEntitlements
        assertEquals(3, e.consumptions(0))
        assertTrue(e.hasDay(0) && e.hasDay(2) && !e.hasDay(1))
        assertEquals(2, e.accessClass)
        // Reading the coin back in a new tap shows the grant was written to its memory.
        assertEquals(3, onCoin { service().readCoin(it) }.state!!.entitlements.consumptions(0))
    }

    @Test
    fun chargeSpendsStoredConsumptionsBeforeMoney() {
        newCoin(balance = 1000)
        onCoin { service().grant(it, EntitlementGrant(0, 0, intArrayOf(2), false)) }
        val lines = listOf(ChargeLine(300, 3, consumptionType = 0), ChargeLine(150, 1))
        val charge = onCoin { service().charge(it, lines, forbiddenForMinors = false) }
        // Two drinks come out of the stored consumptions; the third drink and the snack are paid.
        assertArrayEquals(intArrayOf(2), charge.consumptionsUsed)
        // The paid part is 300 + 150 = 450, which turns 1000 into 550; consumption type 0 drops
        // from 2 to 0.
        assertEquals(450L, charge.amountCents)
        assertEquals(550L, charge.newBalanceCents)
        assertEquals(0, charge.newEntitlements.consumptions(0))
        assertEquals(550L, balance())
    }

    @Test
    fun refundReturnsTheWholeBalanceAndClearsConsumptions() {
        newCoin(balance = 800)
        onCoin { service().grant(it, EntitlementGrant(0, 0, intArrayOf(4), false)) }
        // The refund takes the whole balance and clears consumptions. A second refund, with
        // nothing left on the coin, throws NothingToRefund.
        val refund = onCoin { service().refund(it) }
        assertEquals(OperationType.REFUND, refund.type)
        assertEquals(800L, refund.amountCents)
        assertEquals(0L, refund.newBalanceCents)
        assertFalse(refund.newEntitlements.hasConsumptions)
        assertEquals(0L, balance())
        assertThrows<CoinException.NothingToRefund> { onCoin { service().refund(it) } }
    }

    @Test
    fun diagnosticsReportsAnInitializedCoin() {
        newCoin(balance = 1234)
        // Diagnostics only read the coin: slot A is valid at counter 1, slot B is blank and A is
        // selected.
        val report = onCoin { CoinDiagnostics(CoinKeyDerivation(provider)).inspect(it) }
        assertEquals(InMemoryMasterKeyProvider.DEFAULT_TEST_COMPANY_ID, report.coinCompanyId)
        assertEquals(InMemoryMasterKeyProvider.DEFAULT_TEST_EVENT_ID, report.coinEventId)
        assertTrue(report.companyMatches)
        assertNotNull(report.header)
        assertEquals("VALIDO (counter=1)", report.slotAStatus)
        assertEquals("VACIO", report.slotBStatus)
        assertEquals("A", report.selectedSlot)
        assertEquals(1234L, report.balanceCents)
        assertEquals(1001L, report.coinId)
        assertEquals("PWD valida, PACK correcto", report.pwdAuthStatus)
        assertEquals("04 5A 11 00 00 00 01", report.uidHex)
        assertTrue(report.headerHex.startsWith("43 4E 46 43")) // "CNFC" at page 14
        assertEquals(36, report.userMemoryDump.lines().size)
    }

    // --- Rules and error paths ------------------------------------------------

    @Test
    fun insufficientBalanceAndTheMinorsRuleLeaveTheCoinUnchanged() {
        newCoin(balance = 200)
        // 201 is one cent more than the balance of 200, so the debit throws and the coin keeps
        // 200.
        assertThrows<CoinException.InsufficientBalance> { onCoin { service().debit(it, 201) } }
        assertEquals(200L, balance())

        // Grants no consumptions but marks the coin as a minor's. Both debit and charge then
        // refuse anything flagged as forbidden for minors.
        onCoin { service().grant(it, EntitlementGrant(0, 0, intArrayOf(0), minor = true)) }
        assertThrows<CoinException.MinorRestricted> { onCoin { service().debit(it, 100, forbiddenForMinors = true) } }
        assertThrows<CoinException.MinorRestricted> {
            onCoin { service().charge(it, listOf(ChargeLine(100, 1)), forbiddenForMinors = true) }
        }
        assertEquals(200L, balance())
        // What is not forbidden to minors is still charged.
        assertEquals(100L, onCoin { service().debit(it, 100, forbiddenForMinors = false) }.newBalanceCents)
    }

    @Test
    fun aTestCoinWorksOnlyInsideItsWindow() {
        // Each window is measured from the current time: a minute ahead keeps it open, a second
        // behind closes it.
        val open = service(testCoinsUntilMs = { System.currentTimeMillis() + 60_000 })
        newCoin(balance = 500, flags = CoinEntitlements.FLAG_TEST, s = open)
        assertEquals(400L, onCoin { open.debit(it, 100) }.newBalanceCents)

        val closed = service(testCoinsUntilMs = { System.currentTimeMillis() - 1_000 })
        assertThrows<CoinException.TestCoinNotAllowed> { onCoin { closed.debit(it, 100) } }
        // The default service's window ends at 0, so top-ups of the test coin are refused too.
        assertThrows<CoinException.TestCoinNotAllowed> { onCoin { service().credit(it, 100) } }
        assertEquals(400L, balance())
        // No new test coin can be made once the window is closed.
        bank.eraseAll()
        assertThrows<CoinException.TestCoinNotAllowed> { newCoin(flags = CoinEntitlements.FLAG_TEST, s = closed) }
    }

    @Test
    fun aWriteTornMidwayKeepsThePreviousStateAndTheCoinRecovers() {
        newCoin(balance = 1000)
        // Slot A holds counter 1, so the next write goes to slot B. The tag fails partway through
        // it, so B is neither valid nor blank, and reads fall back to A with 1000.
        assertThrows<CoinException.TagRemovedDuringWrite> { onCoin(failWriteAfter = 5) { service().debit(it, 300) } }
        val torn = onCoin { service().readCoin(it) }
        assertEquals(SlotId.B, torn.slotB.slot)
        assertFalse(torn.slotB.isValid || torn.slotB.isBlank) // half of slot B was written
        assertEquals(1000L, torn.balanceCents)

        // The retry writes slot B again, with counter 2, because the torn write never counted;
        // 1000 - 300 = 700.
        val retry = onCoin { service().debit(it, 300) }
        assertEquals(SlotId.B, retry.slotWritten)
        assertEquals(2L, retry.counter)
        assertEquals(700L, balance())
    }

    @Test
    fun aCoinOfAnotherCompanyOrEventIsRejected() {
        newCoin(balance = 500)
        val otherKey = ByteArray(32) { (it + 1).toByte() }
        // Both other providers use a different key. One differs in company id, the other in event
        // id, and each case raises its own exception.
        val otherCompany = service(InMemoryMasterKeyProvider(otherKey, companyId = 999))
        val otherEvent = service(InMemoryMasterKeyProvider(otherKey, eventId = 78))
        assertThrows<CoinException.WrongCompany> { onCoin { otherCompany.readBalance(it) } }
        assertThrows<CoinException.WrongEvent> { onCoin { otherEvent.debit(it, 100) } }
        // Nor is it re-initialized over without force.
        assertThrows<CoinException.CoinFromAnotherEvent> {
            // Initializing over another event's coin without force throws CoinFromAnotherEvent,
            // and the coin keeps its 500.
            onCoin { otherEvent.initializeCoin(it, coinId = 7) }
        }
        assertEquals(500L, balance())
    }
}
