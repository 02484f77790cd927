package com.drabenia.nfccoin.ui

import android.nfc.Tag
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drabenia.nfccoin.core.AccessGate
import com.drabenia.nfccoin.core.CashDeskQr
import com.drabenia.nfccoin.core.AmountInput
import com.drabenia.nfccoin.core.CoinEntitlements
import com.drabenia.nfccoin.core.CoinException
import com.drabenia.nfccoin.core.Edition
import com.drabenia.nfccoin.core.Hex
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.core.ServerUrl
import com.drabenia.nfccoin.core.RefundSplit
import com.drabenia.nfccoin.core.SaleLine
import com.drabenia.nfccoin.core.SaleLines
import com.drabenia.nfccoin.core.SmallAmount
import com.drabenia.nfccoin.core.TerminalRole
import com.drabenia.nfccoin.data.AppSettings
import com.drabenia.nfccoin.data.CoinRepository
import com.drabenia.nfccoin.data.ProductRepository
import com.drabenia.nfccoin.data.ShiftRepository
import com.drabenia.nfccoin.data.TransactionRepository
import com.drabenia.nfccoin.data.db.CourtesyReason
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.data.db.PendingDirectSaleDao
import com.drabenia.nfccoin.data.db.PendingDirectSaleEntity
import com.drabenia.nfccoin.data.db.ProductEntity
import com.drabenia.nfccoin.data.db.ProductKind
import com.drabenia.nfccoin.data.db.ScannedTicketDao
import com.drabenia.nfccoin.data.db.ScannedTicketEntity
import com.drabenia.nfccoin.data.sync.AccessConfigStore
import com.drabenia.nfccoin.data.sync.CashDeskStore
import com.drabenia.nfccoin.data.sync.CoinApiClient
import com.drabenia.nfccoin.data.sync.EndpointRouter
import com.drabenia.nfccoin.data.sync.EventServerDiscovery
import com.drabenia.nfccoin.data.sync.LiveData
import com.drabenia.nfccoin.data.sync.OperatorStore
import com.drabenia.nfccoin.data.sync.ProductCatalogStore
import com.drabenia.nfccoin.data.sync.ProvisioningStore
import com.drabenia.nfccoin.data.sync.TicketSnapshotStore
import com.drabenia.nfccoin.data.sync.TicketValidationResult
import com.drabenia.nfccoin.data.sync.WatchlistStore
import com.drabenia.nfccoin.data.toUserMessage
import com.drabenia.nfccoin.domain.Cart
import com.drabenia.nfccoin.nfc.CoinTag
import com.drabenia.nfccoin.nfc.Ntag213CoinTag
import com.drabenia.nfccoin.nfc.SimulatedCoinBank
import com.drabenia.nfccoin.print.PrinterConnection
import com.drabenia.nfccoin.print.PrinterTransport
import com.drabenia.nfccoin.session.TagGate
import com.drabenia.nfccoin.ui.components.BannerTone
import com.drabenia.nfccoin.ui.feedback.FeedbackEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The app's single view model: holds [UiState], opens the screens and runs every operation.
 *
 * Members are grouped in regions by feature. The ui/ action and helper classes (InfrastructureProbe,
 * SimulatedTapAction, TagDiscoveryAction, ...) are its own operations and read the internal members.
 */
class MainViewModel(
    private val coinRepository: CoinRepository,
    private val transactionRepository: TransactionRepository,
    internal val productRepository: ProductRepository,
    internal val settings: AppSettings,
    private val companyId: Long,
    private val eventId: Int,
    internal val apiClient: () -> CoinApiClient?,
    private val apiClientForUrl: (String) -> CoinApiClient?,
    internal val provisioningStore: ProvisioningStore,
    private val watchlistStore: WatchlistStore,
    internal val ticketSnapshotStore: TicketSnapshotStore,
    private val accessConfigStore: AccessConfigStore,
    private val validatedTicketDao: ScannedTicketDao,
    internal val operatorStore: OperatorStore,
    internal val cashDeskStore: CashDeskStore,
    private val shiftRepository: ShiftRepository,
    private val catalogStore: ProductCatalogStore,
    private val pendingSaleDao: PendingDirectSaleDao,
    private val printerFactory: ((String) -> Unit) -> PrinterConnection?,
    private val terminalPublicKeyProvider: () -> String,
    internal val requestSync: () -> Unit,
    private val syncTrigger: StateFlow<Long>,
    internal val endpointRouter: EndpointRouter,
    eventServerDiscovery: EventServerDiscovery,
    externalScope: CoroutineScope?,
    /** The app's coin simulator; its coins are tapped from the footer. */
    private val simulatedCoinBank: SimulatedCoinBank,
) : ViewModel() {

    // region State and dependencies

    /** Where the view model's work runs; tests may hand in their own scope. */
    private val scope: CoroutineScope = externalScope ?: viewModelScope

    internal val discovery: EventServerDiscovery = eventServerDiscovery

    internal val edition: Edition = Edition.CURRENT

    /** Written by the view model and its ui/ action classes. */
    internal val _state = MutableStateFlow(startState(UiState()))
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val _feedback = MutableSharedFlow<FeedbackEvent>(extraBufferCapacity = 8)

    /** Sound and vibration cues for MainActivity to play. */
    val feedback: Flow<FeedbackEvent> = _feedback.asSharedFlow()

    init {
        // The footer shows the endpoint router's view of the servers.
        scope.launch { endpointRouter.state.collect { infra -> _state.update { it.copy(infrastructure = infra) } } }
        // The footer's pills need a first probe; MainActivity's onResume comes before the view model.
        probeInfrastructure()
    }

    /** The terminal as the settings and stores describe it: role, enrollment, names, operator. */
    private fun terminalState(s: UiState): UiState = s.copy(
        role = settings.role,
        sync = s.sync.copy(enrolled = provisioningStore.isEnrolled()),
        terminalLabel = settings.terminalLabel,
        companyId = companyId,
        terminalEventId = eventId,
        eventName = settings.eventName,
        companyName = settings.companyName,
        printerTransport = settings.printerTransport,
        printerIdentifier = settings.printerIdentifier,
        coinPriceCents = settings.coinPriceCents,
        ticketingPublished = settings.ticketingPublished,
        terminalsOnline = settings.terminalsOnline,
        terminalsOnlineByRole = settings.terminalsOnlineByRole,
        cashDeskName = settings.activeCashDeskName,
        deskMode = settings.activeCashDeskId != null,
        nextCoinId = settings.peekNextCoinId(),
        operators = operatorStore.current().operators,
        operator = settings.operatorId?.let { OperatorSession(it, settings.operatorName.orEmpty(), settings.shiftOpenedAtMs) },
    )

    /**
     * The state the app starts in: the terminal's own, on its starting profile's home, or on the
     * operator screen when an operator must sign in first.
     */
    private fun startState(s: UiState): UiState {
        val t = terminalState(s)
        val profile = if (t.operator != null) {
            AccessGate.profileFor(t.role, t.operatorRole, edition)
        } else {
            AccessGate.startingProfile(t.role, edition, hasOperators = t.operators.isNotEmpty(), hasOpenShift = false)
        }
        return t.copy(
            activeProfile = profile,
            screen = if (profile == null) Screen.OPERATOR else Screen.HOME,
            pending = PendingOperation.None,
        )
    }

    // endregion

    // region Start: foreground, NFC, infrastructure

    /** The app came to the foreground: the terminal's settings may have changed meanwhile. */
    fun onForeground() {
        // Demo mode keeps the terminal it pretends to be.
        if (!_state.value.demoMode) _state.update { terminalState(it) }
    }

    /** Real NFC availability; without an NFC reader the coin simulator stands in. */
    fun onNfcAvailability(supported: Boolean, enabled: Boolean) {
        _state.update {
            it.copy(
                nfcSupported = supported,
                nfcEnabled = enabled,
                simulator = it.simulator.copy(
                    enabled = it.demoMode || !supported,
                    coins = simulatedCoinBank.slots(),
                ),
            )
        }
    }

    /** Probes the event server and the cloud (cached for a while unless [force]). */
    fun probeInfrastructure(force: Boolean = false) {
        scope.launch { runCatching { InfrastructureProbe(endpointRouter, this@MainViewModel, force)() } }
    }

    // endregion

    // region Sync

    init {
        // What is still to be sent (ledger, ticket scans, direct sales) for the footer and the
        // log-out dialog; a new entry in the queue asks for a sync at once.
        scope.launch {
            var last = -1
            combine(transactionRepository.observePendingCount(), validatedTicketDao.observePendingCount(), syncTrigger) { rows, scans, _ ->
                rows + scans + pendingSaleDao.pending().size
            }.collect { count ->
                if (last in 0 until count) requestSync()
                last = count
                SyncCountUpdate(this@MainViewModel, count).update()
            }
        }
        scope.launch { transactionRepository.observeOldestPendingAt().collect { SyncTimeUpdate(this@MainViewModel, it).update() } }
        scope.launch {
            transactionRepository.observeSyncErrorCount(eventId).collect { n -> _state.update { it.copy(sync = it.sync.copy(errors = n)) } }
        }
        // Each finished sync round: the signed caches it applied, and a revoked terminal.
        scope.launch { syncTrigger.collect { onSyncRound() } }
    }

    /**
     * The terminal as the round left it (operators, role, names); the caches' age in the sync
     * state. A terminal the server revoked goes back to enrollment.
     */
    private fun onSyncRound() {
        val wasEnrolled = _state.value.sync.enrolled
        val now = System.currentTimeMillis()
        val watchlist = watchlistStore.current()
        _state.update {
            val s = if (it.demoMode) it else terminalState(it)
            s.copy(
                sync = s.sync.copy(
                    blockedCoins = watchlist.uids.size,
                    watchlistStale = watchlist.isStale(now),
                    ticketSnapshotAgeMs = ticketSnapshotStore.ageMs(now),
                ),
            )
        }
        if (wasEnrolled && !provisioningStore.isEnrolled()) openEnrollment()
    }

    // endregion

    // region Navigation: home and the ways back

    /** Opens [screen] waiting for [pending], clearing what the last screen left behind. */
    private fun openScreen(screen: Screen, pending: PendingOperation = PendingOperation.None) {
        _state.update {
            it.copy(screen = screen, pending = pending, outcome = null, error = null, info = null, busy = false)
        }
    }

    fun goHome() = openScreen(Screen.HOME)

    fun backToHome() = goHome()

    /** From a coin's history back to the coin read before it. */
    fun backToCoin() {
        openScreen(Screen.READ, PendingOperation.Read)
        _state.update { it.copy(coinHistory = null) }
    }

    // endregion

    // region Demo mode

    /**
     * Demo mode: the terminal acts as [profile] (or its own home profile) with the coin simulator,
     * showing [connected] terminals online and tickets published as [tickets] says. Nothing is
     * written to the settings.
     */
    fun enableDemoMode(profile: Profile?, connected: Int? = null, tickets: Boolean = false) {
        _state.update {
            val p = profile ?: it.activeProfile ?: it.role.homeProfile
            it.copy(
                demoMode = true,
                role = TerminalRole.valueOf(p.name),
                activeProfile = p,
                terminalsOnline = connected ?: it.terminalsOnline,
                ticketingPublished = tickets,
                simulator = it.simulator.copy(enabled = true, coins = simulatedCoinBank.slots()),
                screen = Screen.HOME,
                pending = PendingOperation.None,
            )
        }
    }

    /** Back to the terminal the settings describe. */
    fun exitDemoMode() {
        _state.update {
            startState(it.copy(demoMode = false, simulator = it.simulator.copy(enabled = !it.nfcSupported)))
        }
    }

    // endregion

    // region Tag path

    private val tagGate = TagGate()

    /** Opens a real tag as an NTAG213. */
    internal suspend fun tagConnector(tag: Tag): CoinTag = Ntag213CoinTag.connect(tag)

    /** A real tag from the reader (called on the reader's thread). */
    fun onTagDiscovered(tag: Tag) {
        val uidHex = Hex.encode(tag.id)
        scope.launch { runTag(uidHex) { TagDiscoveryAction(this@MainViewModel, tag)() } }
    }

    /** A tap of the simulator's coin [index]. */
    fun simulateTap(index: Int) {
        val failAfter = if (_state.value.simulator.failMidWrite) SimulatedCoinBank.FAIL_AFTER_WRITES else null
        val uidHex = simulatedCoinBank.uidHex(index)
        scope.launch { runTag(uidHex) { SimulatedTapAction(simulatedCoinBank, index, failAfter)() } }
    }

    /**
     * One tap: through the [tagGate], then into the pending operation. A failure shows the coin
     * error's own message; afterwards the gate waits until the coin is taken away.
     */
    private suspend fun runTag(uidHex: String, connect: suspend () -> CoinTag) {
        val op = _state.value.pending
        // With nothing pending a tap does nothing; an outcome on the tap screen means the tap is spent.
        if (op == PendingOperation.None || _state.value.screen == Screen.TAP && _state.value.outcome != null) return
        val decision = tagGate.acquire(uidHex)
        if (decision is TagGate.Decision.Rejected) {
            _state.update { it.copy(info = decision.message) }
            return
        }
        _state.update { it.copy(sessionState = tagGate.state, busy = true, error = null, info = null) }
        var tag: CoinTag? = null
        try {
            tag = connect()
            onPendingTag(op, tag)
            tagGate.success(uidHex)
        } catch (e: CancellationException) {
            tagGate.failure()
            throw e
        } catch (e: Exception) {
            tagGate.failure()
            _state.update { it.copy(error = e.toUserMessage()) }
            _feedback.tryEmit(FeedbackEvent.FAILURE)
        } finally {
            _state.update { it.copy(busy = false, sessionState = tagGate.state) }
        }
        awaitRemoval(tag)
    }

    /** The coin [tag] reached the pending operation [op]; each feature adds its branch. */
    private suspend fun onPendingTag(op: PendingOperation, tag: CoinTag) {
        when (op) {
            is PendingOperation.Diagnose -> diagnose(tag)
            is PendingOperation.Entitle -> entitle(op, tag)
            is PendingOperation.RefundInspect -> inspectRefund(tag)
            is PendingOperation.Refund -> burnRefund(op, tag)
            is PendingOperation.Initialize -> initializeCoin(tag, test = false)
            is PendingOperation.InitializeTest -> initializeCoin(tag, test = true)
            is PendingOperation.CaptureOldCoin -> captureOldCoin(tag)
            is PendingOperation.Reissue -> writeReissue(op, tag)
            is PendingOperation.Read -> readCoin(tag)
            is PendingOperation.Credit -> topUp(op, tag)
            is PendingOperation.Debit -> charge(op, tag)
            else -> Unit
        }
    }

    /** Polls until the coin leaves the field, then frees the gate for the next tap. */
    private suspend fun awaitRemoval(tag: CoinTag?) {
        if (tag != null) {
            runCatching { while (tag.isPresent()) delay(REMOVAL_POLL_MS) }
            runCatching { tag.close() }
        }
        tagGate.removalConfirmed()
        _state.update { it.copy(sessionState = tagGate.state) }
    }

    // endregion

    // region Read

    fun startRead() {
        openScreen(Screen.READ, PendingOperation.Read)
        _state.update { it.copy(coin = null) }
    }

    /** The coin as READ shows it: balance, entitlements, state, event and slots. */
    private suspend fun readCoin(tag: CoinTag) {
        val snap = coinRepository.read(tag)
        val coin = CoinDisplay(
            uidHex = snap.uidHex,
            coinIdText = Money.formatCoinId(snap.coinId),
            balanceCents = snap.balanceCents,
            counter = snap.counter,
            statusText = if (snap.isValid) "ACTIVA" else "SIN ESTADO LEGIBLE",
            isValid = snap.isValid,
            eventId = snap.header.eventId,
            slotAStatus = snap.slotA.describe(),
            slotBStatus = snap.slotB.describe(),
            activeSlot = snap.activeSlot?.name ?: "-",
            deactivated = coinRepository.isDeactivated(snap.uidHex),
            entitlements = snap.state?.let { accessConfigStore.entitlementsLabel(it.entitlements) }?.ifBlank { null },
        )
        _state.update { it.copy(coin = coin) }
        _feedback.tryEmit(FeedbackEvent.SUCCESS)
    }

    /** The read coin's history: this terminal's rows merged with the event server's, when it answers. */
    fun openCoinHistory() {
        val coin = _state.value.coin ?: return
        openScreen(Screen.COIN_HISTORY)
        _state.update { it.copy(coinHistory = CoinHistoryState(coin.uidHex, coin.coinIdText, busy = true)) }
        scope.launch {
            val local = transactionRepository.forCoin(coin.uidHex)
            // Null (offline or refused) shows this terminal's rows alone.
            val remote = runCatching { apiClient()?.fetchCoinHistory(coin.uidHex) }.getOrNull()
            _state.update { s -> s.copy(coinHistory = s.coinHistory?.copy(local = local, remote = remote, busy = false)) }
        }
    }

    // endregion

    // region Top-up

    fun openTopUp() {
        openScreen(Screen.TOPUP_AMOUNT)
        clearAmountScreen()
    }

    /**
     * RECARGAR: a courtesy load needs its reason and a suspiciously small typed amount its
     * confirmation; then the tap screen waits for the coin.
     */
    fun continueTopup() {
        val s = _state.value
        if (s.amountCents <= 0 || s.paymentMethod == null) return
        when {
            s.paymentMethod == PaymentMethod.CORTESIA && s.courtesyReason == null ->
                _state.update { it.copy(courtesyPrompt = true) }
            SmallAmount.needsConfirmation(s.amountCents, s.keypadCents) ->
                _state.update { it.copy(smallAmountPrompt = SmallAmountPrompt(s.amountCents, "recargar")) }
            else -> startTopUpTap()
        }
    }

    private fun startTopUpTap() {
        val s = _state.value
        openScreen(Screen.TAP, PendingOperation.Credit(s.amountCents, s.paymentMethod, s.courtesyReason))
    }

    /** Courtesy is chosen only with a reason; the reason dialog sets both. */
    fun selectCourtesyReason(reason: CourtesyReason) = _state.update {
        it.copy(paymentMethod = PaymentMethod.CORTESIA, courtesyReason = reason.wireValue, courtesyPrompt = false)
    }

    fun dismissCourtesyPrompt() = _state.update { it.copy(courtesyPrompt = false) }

    /** The tap of a top-up: credit, signed ledger row, outcome. A new coin pays its price once. */
    private suspend fun topUp(op: PendingOperation.Credit, tag: CoinTag) {
        val outcome = coinRepository.credit(tag, op.amountCents, op.paymentMethod ?: return, op.courtesyReason)
        showOutcome(outcome)
    }

    // endregion

    // region Charge

    fun openCharge() {
        openScreen(Screen.CHARGE_AMOUNT)
        clearAmountScreen()
    }

    /** The charge blocks follow the product table; a terminal without products gets the defaults. */
    init {
        scope.launch {
            runCatching { productRepository.seedDefaultsIfEmpty() }
            productRepository.observe(ProductKind.CHARGE).collect { list -> _state.update { it.copy(chargeProducts = list) } }
        }
    }

    /** The catalog the event server publishes (asked for by the amount screen while it shows). */
    fun refreshProductCatalog() {
        val client = apiClient() ?: return
        scope.launch { refreshProductCatalogAction(client, catalogStore) }
    }

    /** COBRAR: a typed amount that looks mistyped asks first; then the tap screen waits. */
    fun continueCharge() {
        val s = _state.value
        if (s.amountCents <= 0) return
        val kind = when {
            SmallAmount.needsConfirmation(s.amountCents, s.keypadCents) -> SmallAmountPrompt.Kind.TOO_SMALL
            SmallAmount.looksLikeMissingComma(s.amountCents, s.keypadCents, isCharge = true) -> SmallAmountPrompt.Kind.TOO_LARGE
            else -> null
        }
        if (kind != null) _state.update { it.copy(smallAmountPrompt = SmallAmountPrompt(s.amountCents, "cobrar", kind)) }
        else startChargeTap()
    }

    /**
     * A cart alone is charged by its lines, so the coin's consumptions go first and only its
     * alcohol makes it forbidden for minors; a typed amount is a plain debit, forbidden for them.
     */
    private fun startChargeTap() {
        val s = _state.value
        val lines = s.cart.lines.takeIf { it.isNotEmpty() && s.keypadCents == 0L }
        openScreen(
            Screen.TAP,
            PendingOperation.Debit(
                amountCents = s.amountCents,
                saleLines = lines?.let { l -> SaleLines.encode(l.map { SaleLine(it.productId, it.quantity, it.unitPriceCents) }) }.orEmpty(),
                chargeLines = lines?.map { it.toChargeLine() },
                forbiddenForMinors = lines == null || s.cart.forbiddenForMinors,
            ),
        )
    }

    private suspend fun charge(op: PendingOperation.Debit, tag: CoinTag) {
        val lines = op.chargeLines
        val outcome = if (lines != null) {
            coinRepository.charge(tag, lines, op.amountCents, op.saleLines, op.forbiddenForMinors)
        } else {
            coinRepository.debit(tag, op.amountCents, op.saleLines, op.forbiddenForMinors)
        }
        showOutcome(outcome, detail = _state.value.cart.describe().ifBlank { null })
    }

    // endregion

    // region Amount: blocks, keypad and payment method (top-up, charge, quick sale)

    /** A fresh amount screen: no cart, nothing typed, no method, no prompt. */
    private fun clearAmountScreen() = _state.update {
        it.copy(
            cart = Cart(), keypadText = "", amountTab = AmountTab.BLOCKS, paymentMethod = null,
            courtesyReason = null, courtesyPrompt = false, smallAmountPrompt = null,
        )
    }

    fun selectAmountTab(tab: AmountTab) = _state.update { it.copy(amountTab = tab) }

    /** A block adds one unit of its product to the cart. */
    fun selectProduct(product: ProductEntity) = _state.update {
        it.copy(
            cart = it.cart.add(product.id, product.name, product.priceCents, product.consumptionType, product.containsAlcohol),
            error = null,
        )
    }

    /** A long press takes one unit of the product out of the cart. */
    fun removeProduct(id: Long) = _state.update { it.copy(cart = it.cart.removeOne(id)) }

    fun clearAll() = _state.update { it.copy(cart = Cart(), keypadText = "") }

    fun appendDigit(digit: Int) = _state.update { it.copy(keypadText = AmountInput.appendDigit(it.keypadText, digit)) }

    fun appendSeparator() = _state.update { it.copy(keypadText = AmountInput.appendSeparator(it.keypadText)) }

    fun deleteDigit() = _state.update { it.copy(keypadText = AmountInput.delete(it.keypadText)) }

    fun clearAmount() = _state.update { it.copy(keypadText = "") }

    /** Cash or card at once; courtesy first asks for its reason. */
    fun selectPaymentMethod(method: PaymentMethod) = _state.update {
        if (method == PaymentMethod.CORTESIA) it.copy(courtesyPrompt = true)
        else it.copy(paymentMethod = method, courtesyReason = null)
    }

    /** "SÍ": the amount stands as typed and goes on to the tap. */
    fun confirmSmallAmount() {
        _state.update { it.copy(smallAmountPrompt = null) }
        when (_state.value.screen) {
            Screen.TOPUP_AMOUNT -> startTopUpTap()
            Screen.CHARGE_AMOUNT -> startChargeTap()
            else -> Unit
        }
    }

    fun dismissSmallAmountPrompt() = _state.update { it.copy(smallAmountPrompt = null) }

    // endregion

    // region Tap screen

    /**
     * A written operation's outcome on the tap screen; the operation stays for its title and amount,
     * but the tap is spent (see runTag), the next needs a new one.
     */
    private fun showOutcome(outcome: CoinRepository.Outcome, detail: String? = null) {
        val ui = coinJobOutcome(outcome).copy(detail = detail, coinActivated = outcome.result.coinFeeCents > 0)
        _state.update { it.copy(outcome = ui) }
        _feedback.tryEmit(FeedbackEvent.forOutcome(ui))
    }

    // endregion

    // region Quick sale and printer

    fun openQuickSale() {
        openScreen(Screen.QUICK_SALE)
        clearAmountScreen()
    }

    /**
     * The cart sold over the counter, paid in cash or by card: stored as a pending direct sale for
     * sync, then one receipt per unit printed. A sale whose receipts could not be printed stays
     * stored and says so.
     */
    fun confirmQuickSale() {
        val s = _state.value
        if (s.busy || s.amountCents <= 0) return
        val amount = s.amountCents
        val sale = PendingDirectSaleEntity(
            saleLines = SaleLines.encode(s.cart.lines.map { SaleLine(it.productId, it.quantity, it.unitPriceCents) }),
            amountCents = amount.toInt(),
            cashCents = if (s.paymentMethod == PaymentMethod.CASH) amount.toInt() else 0,
            cardCents = if (s.paymentMethod == PaymentMethod.CARD) amount.toInt() else 0,
            operatorId = s.operator?.id,
            operatorName = s.operator?.name,
            timestamp = System.currentTimeMillis(),
        )
        // One receipt per unit: the product and its price.
        val unidades = s.cart.lines.flatMap { line -> List(line.quantity) { line.name to line.unitPriceCents } }
        _state.update { it.copy(busy = true, error = null, info = null) }
        scope.launch {
            pendingSaleDao.insert(sale)
            requestSync()
            val tique = Ref.ObjectRef<String?>()
            val printed = withContext(Dispatchers.IO) {
                QuickSaleReceiptPrinter(this@MainViewModel, unidades, tique, s.eventName).print()
            }
            _state.update {
                it.copy(
                    busy = false,
                    cart = Cart(),
                    keypadText = "",
                    simulatedReceipt = tique.element,
                    error = if (printed) null else "Venta registrada, pero el tique no se ha impreso: revisa la impresora",
                )
            }
            _feedback.tryEmit(if (printed) FeedbackEvent.SUCCESS else FeedbackEvent.FAILURE)
        }
    }

    /** The configured printer, or null; the simulated one hands its text to [onSimulatedPrint]. */
    fun printerConnection(onSimulatedPrint: (String) -> Unit): PrinterConnection? = printerFactory(onSimulatedPrint)

    fun dismissSimulatedReceipt() = _state.update { it.copy(simulatedReceipt = null) }

    fun openPrinterSetup() = openScreen(Screen.PRINTER_SETUP)

    /** Saves the chosen printer; the next receipt goes to it. */
    fun selectPrinter(transport: PrinterTransport, address: String) {
        settings.printerTransport = transport
        settings.printerIdentifier = address
        _state.update {
            it.copy(printerTransport = transport, printerIdentifier = address, info = "Impresora guardada", error = null)
        }
    }

    // endregion

    // region History

    private var historyJob: Job? = null

    /** The terminal's recent movements and incidents, with their sync state, kept up to date. */
    fun history() {
        openScreen(Screen.HISTORY)
        historyJob?.cancel()
        historyJob = scope.launch {
            transactionRepository.observeFinancialHistory()
                .combine(transactionRepository.observeIncidents()) { t, i -> t to i }
                .collect { (t, i) -> _state.update { it.copy(history = t, incidents = i) } }
        }
    }

    /** The top card of the history: sends what is pending now. */
    fun onHistoryCard() = requestSync()

    // endregion

    // region Refund

    fun startRefund() {
        openScreen(Screen.REFUND, PendingOperation.RefundInspect)
        _state.update { it.copy(refund = null) }
    }

    /** First tap: the coin's balance; how it was topped up is then asked of the server. */
    private suspend fun inspectRefund(tag: CoinTag) {
        val uidHex = Hex.encode(tag.getUid())
        if (coinRepository.isDeactivated(uidHex)) throw CoinException.CoinRefunded(uidHex)
        val coin = coinRepository.read(tag)
        if (coin.balanceCents <= 0) throw CoinException.NothingToRefund()
        _state.update {
            it.copy(
                screen = Screen.REFUND_CONFIRM,
                pending = PendingOperation.None,
                refund = RefundState(uidHex, Money.formatCoinId(coin.coinId), coin.balanceCents, busy = true),
            )
        }
        scope.launch { RefundSplitLoader(apiClient(), this@MainViewModel, uidHex, coin.balanceCents)() }
    }

    /** The method of a refund whose split is unknown. */
    fun chooseRefundMethod(method: PaymentMethod) {
        _state.update { it.copy(refund = it.refund?.copy(chosenMethod = method)) }
    }

    /** Confirmed: the same coin is awaited to burn its balance. */
    fun confirmRefund() {
        val refund = _state.value.refund ?: return
        // With a split the ledger takes its lanes; the method recorded is its largest part.
        val method = refund.chosenMethod ?: refund.split?.let {
            when (maxOf(it.cashCents, it.cardCents, it.onlineCents)) {
                it.cashCents -> PaymentMethod.CASH
                it.cardCents -> PaymentMethod.CARD
                else -> PaymentMethod.ONLINE
            }
        } ?: return
        _state.update {
            it.copy(pending = PendingOperation.Refund(refund.uidHex, refund.split, method), error = null)
        }
    }

    /** Second tap: the whole balance is refunded and the signed refund recorded. */
    private suspend fun burnRefund(op: PendingOperation.Refund, tag: CoinTag) {
        if (Hex.encode(tag.getUid()) != op.expectedUid) {
            throw IllegalStateException("Acerca la misma moneda que se ha leido para la devolucion")
        }
        val outcome = coinRepository.refund(tag, checkNotNull(op.paymentMethod), op.split)
        val ui = coinJobOutcome(outcome, op.split)
        _state.update { it.copy(screen = Screen.REFUND, pending = PendingOperation.None, refund = null, outcome = ui) }
        _feedback.tryEmit(FeedbackEvent.forOutcome(ui))
        requestSync()
    }

    /** A coin operation's outcome as the result screens show it. */
    private fun coinJobOutcome(outcome: CoinRepository.Outcome, split: RefundSplit? = null): OperationOutcomeUi {
        val r = outcome.result
        return OperationOutcomeUi(
            type = r.type,
            coinIdText = Money.formatCoinId(r.coinId),
            amountCents = r.amountCents,
            previousBalanceCents = r.previousBalanceCents,
            newBalanceCents = r.newBalanceCents,
            counter = r.counter,
            ledgerWarning = outcome.ledgerError,
            rollbackWarning = outcome.rollbackWarning,
            refundSplit = split,
            coinFeeCents = r.coinFeeCents,
            testCoin = r.newEntitlements.isTest,
        )
    }

    // endregion

    // region Initialize and reissue

    /** Blank coins are activated one after another; [test] makes them test coins. */
    fun openInitialize(test: Boolean = false) {
        openScreen(Screen.INITIALIZE, if (test) PendingOperation.InitializeTest else PendingOperation.Initialize)
        _state.update { it.copy(initializedInBatch = 0, foreignCoin = null, nextCoinId = settings.peekNextCoinId()) }
    }

    /** Whether the server's window for test coins is open now. */
    fun testCoinsOpen(): Boolean = accessConfigStore.current().testCoinsAllowedAt(System.currentTimeMillis())

    private suspend fun initializeCoin(tag: CoinTag, test: Boolean) {
        _state.update { it.copy(foreignCoin = null) }
        val outcome = try {
            coinRepository.initialize(tag, initialFlags = if (test) CoinEntitlements.FLAG_TEST else 0)
        } catch (e: CoinException.CoinFromAnotherEvent) {
            _state.update { it.copy(foreignCoin = ForeignCoinWarning(e.coinEventId, e.reason)) }
            _feedback.tryEmit(FeedbackEvent.FAILURE)
            return
        }
        val ui = coinJobOutcome(outcome)
        _state.update {
            it.copy(outcome = ui, initializedInBatch = it.initializedInBatch + 1, nextCoinId = settings.peekNextCoinId())
        }
        _feedback.tryEmit(FeedbackEvent.forOutcome(ui))
        requestSync()
    }

    fun openReissue() {
        openScreen(Screen.REISSUE)
        _state.update { it.copy(reissue = ReissueState()) }
    }

    /** The broken coin is awaited; a new capture replaces the one read before. */
    fun startReissueCapture() {
        _state.update {
            it.copy(pending = PendingOperation.CaptureOldCoin, error = null, reissue = ReissueState(reason = it.reissue?.reason.orEmpty()))
        }
    }

    /** The old coin only has to answer: its UID is enough, its memory may be broken. */
    private suspend fun captureOldCoin(tag: CoinTag) {
        val uidHex = Hex.encode(tag.getUid())
        val readable = runCatching { coinRepository.read(tag).isValid }.getOrDefault(false)
        _state.update {
            it.copy(pending = PendingOperation.None, reissue = it.reissue?.copy(oldUid = uidHex, oldCoinReadable = readable))
        }
    }

    fun updateReissue(reason: String) {
        _state.update { it.copy(reissue = it.reissue?.copy(reason = reason)) }
    }

    /** The server authorizes the reissue: it blocks the old coin and answers its balance and flags. */
    fun requestReissue() {
        val current = _state.value.reissue ?: return
        _state.update { it.copy(reissue = current.copy(busy = true, error = null)) }
        scope.launch {
            val answer = runCatching { authorizeReissueAction(current) }
            val auth = answer.getOrNull()
            _state.update {
                val reissue = it.reissue ?: return@update it
                it.copy(
                    reissue = if (auth != null) {
                        reissue.copy(busy = false, authorizedBalanceCents = auth.balanceCents, authorizedFlags = auth.flags)
                    } else {
                        reissue.copy(
                            busy = false,
                            error = answer.exceptionOrNull()?.toUserMessage() ?: "El servidor no ha autorizado la reemision",
                        )
                    },
                )
            }
        }
    }

    /** The new blank coin is awaited to take the authorized balance and flags. */
    fun startReissueWrite() {
        val reissue = _state.value.reissue ?: return
        val balance = reissue.authorizedBalanceCents ?: return
        _state.update {
            it.copy(pending = PendingOperation.Reissue(balance, reissue.oldUid, reissue.authorizedFlags), error = null)
        }
    }

    /** Writes the new coin, linked to the old one in the ledger; the result shows as an activation. */
    private suspend fun writeReissue(op: PendingOperation.Reissue, tag: CoinTag) {
        val outcome = coinRepository.initialize(
            tag, initialBalanceCents = op.balanceCents, reissueOfUid = op.oldUid, initialFlags = op.flags,
        )
        val ui = coinJobOutcome(outcome)
        _state.update {
            it.copy(
                screen = Screen.INITIALIZE, pending = PendingOperation.None, reissue = null, outcome = ui,
                initializedInBatch = 1, foreignCoin = null, nextCoinId = settings.peekNextCoinId(),
            )
        }
        _feedback.tryEmit(FeedbackEvent.forOutcome(ui))
        requestSync()
    }

    // endregion

    // region Diagnostics

    fun startDiagnostics() {
        openScreen(Screen.DIAGNOSTICS, PendingOperation.Diagnose)
        _state.update { it.copy(diagnostics = null) }
    }

    private suspend fun diagnose(tag: CoinTag) {
        val report = coinRepository.diagnose(tag)
        _state.update { it.copy(diagnostics = report) }
    }

    // endregion

    // region Enrollment, scans and leaving the event

    /** The terminal's sign-up form, looking for the server at once (the stored address first). */
    fun openEnrollment() {
        openScreen(Screen.ENROLLMENT)
        _state.update { it.copy(enrollment = newEnrollmentForm()) }
        discoverServer()
    }

    /** The form with the server's address to type, nothing probed until it is searched. */
    fun showEnrollmentForm() {
        openScreen(Screen.ENROLLMENT)
        _state.update { it.copy(enrollment = newEnrollmentForm().copy(manual = true, connection = ServerConnection.NOT_FOUND)) }
    }

    private fun newEnrollmentForm() =
        EnrollmentForm(serverUrl = settings.serverUrl, name = settings.terminalName.ifBlank { Build.MODEL })

    private fun editEnrollment(change: (EnrollmentForm) -> EnrollmentForm) =
        _state.update { s -> s.copy(enrollment = s.enrollment?.let(change)) }

    fun showManualServer() = editEnrollment { it.copy(manual = true) }

    fun updateServerUrl(url: String) = editEnrollment { it.copy(serverUrl = url) }

    fun updateEnrollmentCode(code: String) = editEnrollment { it.copy(code = code, error = null) }

    /** Probes the form's address, then the defaults and the network's announced server. */
    fun discoverServer() {
        val form = _state.value.enrollment ?: return
        editEnrollment { it.copy(connection = ServerConnection.SEARCHING, discovering = true) }
        scope.launch {
            ServerUrlResolver(form, this@MainViewModel).resolve()
            editEnrollment { it.copy(discovering = false) }
        }
    }

    internal fun apiClientFor(url: String): CoinApiClient? = apiClientForUrl(url)

    internal fun terminalPublicKey(): String = terminalPublicKeyProvider()

    /**
     * Enrolls with the form's PIN or code: the signed provisioning is applied and the terminal
     * starts on its role's home. A refusal shows the server's reason on the form.
     */
    fun submitEnrollment() {
        val form = _state.value.enrollment ?: return
        editEnrollment { it.copy(busy = true, error = null) }
        scope.launch {
            try {
                val payload = submitEnrollmentAttempt(apiClientFor(form.serverUrl), form, this@MainViewModel)
                    ?: throw IOException("Sin servidor")
                provisioningStore.apply(payload)
                settings.serverUrl = form.serverUrl
                settings.terminalName = form.name
                _state.update { startState(it.copy(enrollment = null, companyId = payload.companyId, terminalEventId = payload.eventId)) }
                requestSync()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                editEnrollment { it.copy(busy = false, error = e.toUserMessage()) }
            }
        }
    }

    /**
     * The event's QR: a server address fills the form's server; any other text is a role's
     * enrollment code, sent as soon as the server answers.
     */
    fun onQrScanned(code: String) {
        val text = code.trim()
        val url = ServerUrl.usable(text)
        val base = _state.value.enrollment ?: newEnrollmentForm()
        val form = if (url != null) base.copy(serverUrl = url) else base.copy(code = text)
        openScreen(Screen.ENROLLMENT)
        _state.update { it.copy(enrollment = form, scanGeneration = it.scanGeneration + 1) }
        scope.launch {
            ServerUrlResolver(form, this@MainViewModel).resolve()
            if (url == null && _state.value.enrollment?.connection == ServerConnection.CONNECTED) submitEnrollment()
        }
    }

    fun openScan() = openScreen(Screen.SCAN)

    fun openDeskScan() {
        openScreen(Screen.DESK_SCAN)
        _state.update { it.copy(scanFeedback = null) }
    }

    fun cancelDeskScan() = goHome()

    /**
     * A cash desk's QR: the terminal joins the desk when the QR names this event and matches the
     * signed cash-desk list (fetched again from the server when it does not).
     */
    fun onDeskScanned(code: String) {
        scope.launch {
            val qr = CashDeskQr.parse(code)
            val desk = when {
                qr == null || qr.eventId != _state.value.terminalEventId -> null
                else -> cashDeskStore.match(qr.cashDeskId, qr.token) ?: run {
                    apiClient()?.let { fetchCashDesksAction(it) }?.let(cashDeskStore::store)
                    cashDeskStore.match(qr.cashDeskId, qr.token)
                }
            }
            if (desk == null) {
                val message = when {
                    qr == null -> "Ese QR no es de una taquilla"
                    qr.eventId != _state.value.terminalEventId -> "Esa taquilla es de otro evento"
                    else -> "Esa taquilla no esta en la lista firmada del evento"
                }
                _state.update {
                    it.copy(scanFeedback = ScanFeedback(message, BannerTone.ERROR), scanGeneration = it.scanGeneration + 1)
                }
                return@launch
            }
            settings.activeCashDeskId = desk.id
            settings.activeCashDeskName = desk.name
            openScreen(Screen.HOME)
            _state.update { it.copy(deskMode = true, cashDeskName = desk.name) }
        }
    }

    fun openTicketValidation() {
        openScreen(Screen.TICKET_VALIDATE)
        _state.update { it.copy(scanFeedback = null) }
    }

    /** A ticket's QR, validated by the server or, when it can't answer, by the local copy. */
    fun onTicketScanned(code: String) {
        scope.launch {
            TicketScanAction(apiClient(), code, UUID.randomUUID().toString(), settings.operatorId, this@MainViewModel)()
        }
    }

    /** The server's answer for a ticket, as the scan screen shows it. */
    internal fun ticketScanFeedback(result: TicketValidationResult): ScanFeedback {
        val who = listOfNotNull(result.ticketTypeName, result.holderName, result.guardianName?.let { "con $it" })
        return when (result.result) {
            "VALID" -> ScanFeedback((listOf("ENTRADA VALIDA") + who).joinToString(" · "), BannerTone.SUCCESS)
            "ALREADY_USED" -> ScanFeedback((listOf("ENTRADA YA USADA") + who).joinToString(" · "), BannerTone.ERROR)
            "NOT_FOUND" -> ScanFeedback("Entrada no encontrada", BannerTone.ERROR)
            else -> ScanFeedback("Entrada no valida (${result.result})", BannerTone.ERROR)
        }
    }

    /**
     * Without the server the ticket is checked against the signed local copy and this terminal's
     * own scans; a ticket let in is queued for the server.
     */
    internal suspend fun validateTicketOffline(text: String, clientScanId: String, operatorId: Long?): ScanFeedback {
        val code = text.trim().let { it.split(".").getOrNull(2) ?: it }
        val row = ticketSnapshotStore.lookup(code)
            ?: return ScanFeedback("Sin conexion: la entrada no esta en la copia local", BannerTone.OFFLINE)
        val reentry = ticketSnapshotStore.current().reentry
        if (!reentry && (row.checkedInAtMs != null || validatedTicketDao.latestByCode(code) != null)) {
            return ScanFeedback("ENTRADA YA USADA · ${row.ticketTypeName}", BannerTone.ERROR)
        }
        validatedTicketDao.insert(
            ScannedTicketEntity(
                clientScanId = clientScanId, code = code, qr = text, operatorId = operatorId,
                scannedAtMs = System.currentTimeMillis(), grantedOffline = true,
                eventId = ticketSnapshotStore.current().eventId,
            )
        )
        return ScanFeedback(listOfNotNull("ENTRADA VALIDA (sin conexion)", row.ticketTypeName, row.holderName).joinToString(" · "), BannerTone.SUCCESS)
    }

    /**
     * Offers to write the entitlement of the ticket type [ticketTypeRef] to a wristband: the TAP
     * screen waits for it, mandatory for a minor's ticket. Only a ticket whose result settled the
     * door ([suppressOffer]: no question is asked first) and that was let in (the feedback just
     * shown is a success) goes on; none when its type carries no entitlement, or it was already
     * granted ([activeOffline], or by this terminal).
     */
    internal suspend fun offerEntitlement(ticketCode: String?, ticketTypeRef: String?, activeOffline: Boolean, suppressOffer: Boolean) {
        if (!suppressOffer || activeOffline || ticketCode == null) return
        if (_state.value.scanFeedback?.tone != BannerTone.SUCCESS) return
        val type = accessConfigStore.grantFor(ticketTypeRef) ?: return
        if (coinRepository.entitlementGranted(ticketCode)) return
        val label = accessConfigStore.grantLabel(type.grant).ifBlank { type.name }
        _state.update {
            it.copy(screen = Screen.TAP, pending = PendingOperation.Entitle(type.grant, ticketCode, label), error = null, info = null)
        }
    }

    /** The wristband tapped for a ticket's entitlement: written, then back to the next ticket. */
    private suspend fun entitle(op: PendingOperation.Entitle, tag: CoinTag) {
        coinRepository.grant(tag, op.grant, op.ticketCode)
        openTicketValidation()
        _state.update { it.copy(scanFeedback = ScanFeedback("PULSERA GRABADA · ${op.label}", BannerTone.SUCCESS)) }
        _feedback.tryEmit(FeedbackEvent.SUCCESS)
    }

    /** Leaving the event asks first, with the count of what is still to be sent. */
    fun askLogOut() {
        scope.launch {
            val count = transactionRepository.observePendingCount().first() +
                validatedTicketDao.observePendingCount().first() + pendingSaleDao.pending().size
            SyncCountUpdate(this@MainViewModel, count).update()
            _state.update { it.copy(confirmingLogout = true) }
        }
    }

    fun cancelLogOut() = _state.update { it.copy(confirmingLogout = false) }

    /** Confirmed with nothing pending: the terminal retires at the server and forgets the event. */
    fun retireTerminal() {
        _state.update { it.copy(confirmingLogout = false) }
        scope.launch { RetireTerminalAction(apiClient(), this@MainViewModel)() }
    }

    /** The signed-in operator's shift, as the settings keep it. */
    internal fun clearStoredShift() {
        settings.operatorId = null
        settings.operatorName = null
        settings.shiftOpenedAtMs = 0L
        settings.shiftOpeningCashCents = 0L
    }

    // endregion

    // region Operators and shifts

    /** The PIN prompt; the signed operator list is refreshed from the server meanwhile. */
    fun openOperatorLogin() {
        openScreen(Screen.OPERATOR)
        _state.update { it.copy(operatorPrompt = OperatorPrompt()) }
        apiClient()?.let { client -> scope.launch { refreshOperatorsAction(operatorStore, client) } }
    }

    fun updateOperatorPin(pin: String) =
        _state.update { it.copy(operatorPrompt = it.operatorPrompt.copy(pin = pin, error = null)) }

    /** Re-reads the stored operator list into the state. */
    fun refreshOperators() = _state.update { it.copy(operators = operatorStore.current().operators) }

    /**
     * Signs in whoever the PIN names in the signed list: the outgoing operator's shift closes with
     * its totals and a new shift opens on the profile the operator's role allows here.
     */
    fun submitOperatorPin() {
        val prompt = _state.value.operatorPrompt
        _state.update { it.copy(operatorPrompt = prompt.copy(busy = true, error = null)) }
        scope.launch {
            val found = withContext(Dispatchers.Default) { operatorPinLookup(operatorStore, prompt) }
            val s = _state.value
            val profile = found?.let { AccessGate.profileFor(s.role, it.role, edition) }
            if (found == null || profile == null) {
                val error = if (found == null) "Clave incorrecta." else "${found.name} no puede abrir turno en este terminal."
                _state.update { it.copy(operatorPrompt = prompt.copy(pin = "", busy = false, error = error)) }
                return@launch
            }
            s.operator?.let { out ->
                runCatching {
                    submitOperatorPinCloseShift(shiftRepository, out.id, out.openedAtMs, settings.shiftOpeningCashCents,
                        out.name, settings.activeCashDeskId, s.activeProfile)
                }
                requestSync()
            }
            settings.operatorId = found.id
            settings.operatorName = found.name
            _state.update { it.copy(operator = OperatorSession(found.id, found.name, 0L), operatorPrompt = OperatorPrompt()) }
            startShift(profile)
        }
    }

    /** Opens a new shift on [profile] and tells the server who is active on this terminal. */
    fun startShift(profile: Profile) {
        val now = System.currentTimeMillis()
        settings.shiftOpenedAtMs = now
        _state.update { it.copy(activeProfile = profile, operator = it.operator?.copy(openedAtMs = now), justClosedShift = false) }
        openScreen(Screen.HOME)
        reportActiveOperator()
    }

    private fun reportActiveOperator() {
        val operatorId = settings.operatorId
        val deskId = settings.activeCashDeskId
        scope.launch { runCatching { apiClient()?.reportActiveOperator(operatorId, deskId) } }
    }

    /** Another profile: the operator's open shift closes with its totals and one on [profile] opens. */
    fun switchShift(profile: Profile) {
        val s = _state.value
        val op = s.operator ?: return startShift(profile)
        scope.launch { switchShiftAction(op, this@MainViewModel, profile, shiftRepository, s.activeProfile, settings.activeCashDeskId) }
    }

    fun returnToHomeProfile() {
        switchShift(_state.value.homeProfile ?: return)
    }

    /** Closes the shift; at a shared desk the drawer stays for the next person (kind SHIFT). */
    fun openShiftClose() = openClose(if (settings.activeCashDeskId != null) "SHIFT" else null)

    /** Counts the shared desk's drawer on leaving it. */
    fun openDeskCount() = openClose("COUNT")

    /** Counts the shared desk's drawer and closes the desk. */
    fun openDeskClose() = openClose("CLOSE")

    /** The close screen: the shift's totals, and at a desk the server's expected cash. */
    private fun openClose(kind: String?) {
        val s = _state.value
        val deskId = settings.activeCashDeskId
        openScreen(Screen.SHIFT_CLOSE)
        _state.update { it.copy(shift = null) }
        scope.launch {
            val t = shiftRepository.totals(s.operator?.id, settings.shiftOpenedAtMs)
            val summary = ShiftSummary(
                topupCents = t.topupCents, topups = t.topups, chargeCents = t.chargeCents, charges = t.charges,
                refundCents = t.refundCents, refunds = t.refunds,
                topupCashCents = t.topupCashCents, topupCardCents = t.topupCardCents,
                refundCashCents = t.refundCashCents, refundCardCents = t.refundCardCents,
                openingCashCents = if (deskId == null) settings.shiftOpeningCashCents else 0L,
                role = s.activeProfile?.name, kind = kind,
                cashDeskId = deskId, cashDeskName = settings.activeCashDeskName, deskLoading = deskId != null,
            )
            _state.update { it.copy(shift = summary) }
            if (deskId != null) {
                DeskStatusLoader(apiClient(), this@MainViewModel, deskId)()
                _state.update { it.copy(shift = it.shift?.copy(deskLoading = false)) }
            }
        }
    }

    fun updateDeclaredCash(cash: String) =
        _state.update { it.copy(shift = it.shift?.copy(declaredText = cash, error = null)) }

    /**
     * Stores the signed closure (with the declared cash where cash is counted; the screen asks for
     * it before confirming), asks for a sync and ends the shift: the operator signs off and the
     * terminal starts afresh.
     */
    fun confirmShiftClose() {
        val s = _state.value
        val shift = s.shift ?: return
        _state.update { it.copy(shift = shift.copy(busy = true, error = null)) }
        val op = s.operator
        val openedAtMs = settings.shiftOpenedAtMs
        // Without a count, the expected figure stands as declared (0 at a desk, whose drawer stays).
        val declared = when {
            shift.countsCash -> shift.declaredCents
            shift.cashDeskId != null -> 0L
            else -> shift.expectedCashCents
        }
        scope.launch {
            try {
                shiftRepository.close(op?.id, op?.name, openedAtMs, shiftRepository.totals(op?.id, openedAtMs), declared,
                    s.activeProfile?.name, shift.openingCashCents, cashDeskId = shift.cashDeskId, kind = shift.kind)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(shift = it.shift?.copy(busy = false, error = e.toUserMessage())) }
                return@launch
            }
            requestSync()
            settings.operatorId = null
            settings.operatorName = null
            if (shift.kind == "CLOSE") {
                settings.activeCashDeskId = null
                settings.activeCashDeskName = null
            }
            settings.shiftOpenedAtMs = System.currentTimeMillis()
            reportActiveOperator()
            _state.update { startState(it.copy(shift = null, justClosedShift = true)) }
        }
    }

    fun selectOperatorToRetire(id: Long?) = _state.update { it.copy(operatorToRetire = id, error = null, info = null) }

    /** Retires the chosen operator on the server; nobody retires themselves. */
    fun retireOperator() {
        val s = _state.value
        val id = s.operatorToRetire ?: return
        val persona = s.operators.find { it.id == id } ?: return
        val client = apiClient()
        val refusal = when {
            !AccessGate.mayRetireOperator(s.activeProfile, s.operator?.id, id) ->
                if (id == s.operator?.id) "No puedes darte de baja a ti mismo." else "Este perfil no puede dar de baja a nadie."
            client == null -> "Sin conexion con el servidor: la baja no se ha hecho."
            else -> null
        }
        if (refusal != null || client == null) {
            _state.update { it.copy(operatorToRetire = null, error = refusal) }
            return
        }
        _state.update { it.copy(busy = true, error = null, info = null) }
        scope.launch { RetireOperatorAction(client, id, this@MainViewModel, persona)() }
    }

    // endregion

    // region Organizer

    /** Live data: the event's totals by product, or this terminal's own when the server can't be reached. */
    fun openLiveData() {
        openScreen(Screen.LIVE_DATA)
        _state.update { it.copy(liveData = LiveState(busy = true)) }
        scope.launch { refreshAfterYield(this@MainViewModel) }
    }

    fun refreshLiveData() {
        _state.update { it.copy(liveData = (it.liveData ?: LiveState()).copy(busy = true)) }
        scope.launch {
            val remote = apiClient()?.let { client -> runCatching { client.fetchLiveData() }.getOrNull() }
            val data = remote ?: localLiveData()
            _state.update {
                it.copy(
                    liveData = LiveState(
                        data = data,
                        localOnly = remote == null,
                        error = if (data == null) "No hay datos disponibles" else null,
                        updatedAtMs = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    /** This terminal's own totals, without a product breakdown: its charges count as OTROS. */
    private suspend fun localLiveData(): LiveData? = runCatching {
        val t = shiftRepository.totals(null, 0L)
        LiveData(
            eventName = settings.eventName, generatedAtMs = System.currentTimeMillis(),
            topupCents = t.topupCents, topups = t.topups, chargeCents = t.chargeCents, charges = t.charges,
            refundCents = t.refundCents, refunds = t.refunds, floatIssuedCents = t.topupCents,
            floatOutstandingCents = t.topupCents - t.chargeCents - t.refundCents,
            freeAmountCents = t.chargeCents, products = emptyList(),
        )
    }.getOrNull()

    /** What the organizer screens say when the event server can't be reached. */
    private val offline = "Sin conexion con el servidor del evento. Se reintenta solo."

    /** Runs [call] on the event server; [apply] gets its answer, or null when the server can't be reached. */
    private fun <T : Any> organizerFetch(call: suspend (CoinApiClient) -> T?, apply: (UiState, T?) -> UiState) {
        scope.launch {
            val answer = apiClient()?.let { client -> runCatching { call(client) }.getOrNull() }
            _state.update { apply(it, answer) }
        }
    }

    fun openOperadores() = openScreen(Screen.OPERADORES)

    /** The cash desks (RECARGA) or bars (BARRA) of the event, open or closed. */
    fun openCajas(profile: Profile) {
        openScreen(Screen.CAJAS)
        _state.update { it.copy(cajas = CajasState(profile = profile, rows = it.cajas?.takeIf { c -> c.profile == profile }?.rows.orEmpty(), busy = true)) }
        refreshCajas()
    }

    fun refreshCajas() {
        val profile = _state.value.cajas?.profile ?: return
        organizerFetch({ it.fetchCajas(profile.name) }) { s, rows ->
            val c = s.cajas ?: CajasState(profile)
            s.copy(cajas = if (rows == null) c.copy(busy = false, error = offline) else c.copy(rows = rows, busy = false, error = null))
        }
    }

    /** One desk: its live figures while open, its last closure once closed. */
    fun openCajaDetail(id: Long) {
        openScreen(Screen.CAJA_DETAIL)
        _state.update { it.copy(cajaDetail = CajaDetailState(operatorId = id, busy = true)) }
        refreshCajaDetail()
    }

    fun refreshCajaDetail() {
        val id = _state.value.cajaDetail?.operatorId ?: return
        _state.update { it.copy(cajaDetail = it.cajaDetail?.copy(busy = true)) }
        organizerFetch({ it.fetchOperatorLiveData(id) }) { s, data ->
            val d = s.cajaDetail ?: CajaDetailState(operatorId = id)
            s.copy(cajaDetail = if (data == null) d.copy(busy = false, error = offline) else d.copy(data = data, busy = false, error = null))
        }
    }

    /** The totals of all the desks of the profile last listed. */
    fun openCajasTotal() {
        val profile = _state.value.cajas?.profile ?: Profile.RECARGA
        openScreen(Screen.CAJAS_TOTAL)
        _state.update { it.copy(cajasTotal = CajasTotalState(profile = profile, busy = true)) }
        refreshCajasTotal()
    }

    fun refreshCajasTotal() {
        val profile = _state.value.cajasTotal?.profile ?: return
        _state.update { it.copy(cajasTotal = it.cajasTotal?.copy(busy = true)) }
        organizerFetch({ it.fetchCajasTotal(profile.name) }) { s, data ->
            val t = s.cajasTotal ?: CajasTotalState(profile)
            s.copy(cajasTotal = if (data == null) t.copy(busy = false, error = offline) else t.copy(data = data, busy = false, error = null))
        }
    }

    /** Access control: sold, scanned and remaining tickets and the door staff. */
    fun openAcceso() {
        openScreen(Screen.ACCESO)
        _state.update { it.copy(acceso = (it.acceso ?: AccesoState()).copy(busy = true)) }
        refreshAcceso()
    }

    fun backToAcceso() = openAcceso()

    fun refreshAcceso() {
        organizerFetch({ client -> client.fetchAccesoStats()?.let { stats -> client.fetchCajas(Profile.PORTERO.name)?.let { stats to it } } }) { s, answer ->
            val a = s.acceso ?: AccesoState()
            s.copy(acceso = if (answer == null) a.copy(busy = false, error = offline) else a.copy(stats = answer.first, rows = answer.second, busy = false, error = null))
        }
    }

    /** One porter's scans beside the event's ticket counts. */
    fun openAccesoDetail(id: Long, name: String) {
        openScreen(Screen.ACCESO_DETAIL)
        _state.update { it.copy(accesoDetail = AccesoDetailState(operatorId = id, operatorName = name, busy = true)) }
        refreshAccesoDetail()
    }

    fun refreshAccesoDetail() {
        val id = _state.value.accesoDetail?.operatorId ?: return
        _state.update { it.copy(accesoDetail = it.accesoDetail?.copy(busy = true)) }
        organizerFetch({ it.fetchAccesoStats(id) }) { s, stats ->
            val d = s.accesoDetail ?: AccesoDetailState(operatorId = id)
            s.copy(accesoDetail = if (stats == null) d.copy(busy = false, error = offline) else d.copy(stats = stats, busy = false, error = null))
        }
    }

    /** The coin price form starts from the price the terminal holds. */
    fun openCoinPrice() {
        openScreen(Screen.COIN_PRICE)
        _state.update { it.copy(coinPrice = CoinPriceForm(text = Money.formatPlain(settings.coinPriceCents))) }
    }

    fun updateCoinPrice(price: String) {
        _state.update { it.copy(coinPrice = (it.coinPrice ?: CoinPriceForm()).copy(text = price, error = null, saved = false)) }
    }

    /** Publishes the typed price to the server; the settings follow with the next sync. */
    fun saveCoinPrice() {
        val form = _state.value.coinPrice ?: return
        val cents = Money.parseCents(form.text)
        if (cents == null) {
            _state.update { it.copy(coinPrice = form.copy(error = "Valor no valido. Escribelo en euros, por ejemplo 1,50.")) }
            return
        }
        val ready = form.copy(text = Money.formatPlain(cents), busy = true, error = null)
        _state.update { it.copy(coinPrice = ready) }
        scope.launch { SaveCoinPriceAction(apiClient(), this@MainViewModel, ready)() }
    }

    /** The products editor: the charge products, edited in a draft, saved here and published. */
    fun openProductsEditor() {
        openScreen(Screen.PRODUCTS_EDITOR)
        _state.update { it.copy(productDraft = null) }
        scope.launch { reloadProducts() }
    }

    private suspend fun reloadProducts() {
        val products = productRepository.observe(ProductKind.CHARGE).first()
        _state.update { it.copy(chargeProducts = products) }
    }

    fun startNewProduct() = _state.update { it.copy(productDraft = ProductDraft()) }

    fun startEditProduct(product: ProductEntity) = _state.update {
        it.copy(productDraft = ProductDraft(product.id, product.name, Money.formatPlain(product.priceCents), product.colorIndex))
    }

    fun updateDraft(draft: ProductDraft) = _state.update { it.copy(productDraft = draft.copy(error = null)) }

    fun dismissDraft() = _state.update { it.copy(productDraft = null) }

    /** One catalogue edit and its publish at a time: an earlier edit's confirmed catalogue never lands on a later edit. */
    private val catalogEdits = Mutex()

    fun saveDraft() {
        val draft = _state.value.productDraft ?: return
        val existing = draft.id?.let { id -> _state.value.chargeProducts.firstOrNull { it.id == id } }
        scope.launch {
            catalogEdits.withLock { SaveDraftAction(existing, this@MainViewModel, draft, Money.parseCents(draft.priceText), ProductKind.CHARGE)() }
            reloadProducts()
        }
    }

    fun deleteProduct(product: ProductEntity) {
        scope.launch { catalogEdits.withLock { productRepository.delete(product); pushCatalog() }; reloadProducts() }
    }

    fun reorderProducts(ids: List<Long>) {
        scope.launch { catalogEdits.withLock { productRepository.reorder(ProductKind.CHARGE, ids); pushCatalog() }; reloadProducts() }
    }

    /** Publishes the local catalogue; the server's confirmed copy is applied. */
    internal suspend fun pushCatalog() = pushCatalogAction(silencioso = false, store = catalogStore)

    fun openOperatorAdmin() = openScreen(Screen.OPERATOR_ADMIN)

    // endregion

    private companion object {
        /** How often a real coin is checked for removal. */
        const val REMOVAL_POLL_MS = 250L
    }
}
