package com.drabenia.nfccoin.ui

import android.nfc.Tag
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drabenia.nfccoin.core.AccessGate
import com.drabenia.nfccoin.core.Edition
import com.drabenia.nfccoin.core.Hex
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.core.TerminalRole
import com.drabenia.nfccoin.data.AppSettings
import com.drabenia.nfccoin.data.CoinRepository
import com.drabenia.nfccoin.data.ProductRepository
import com.drabenia.nfccoin.data.ShiftRepository
import com.drabenia.nfccoin.data.TransactionRepository
import com.drabenia.nfccoin.data.db.PendingDirectSaleDao
import com.drabenia.nfccoin.data.db.ProductEntity
import com.drabenia.nfccoin.data.db.ProductKind
import com.drabenia.nfccoin.data.db.ScannedTicketDao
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
import com.drabenia.nfccoin.data.sync.WatchlistStore
import com.drabenia.nfccoin.data.toUserMessage
import com.drabenia.nfccoin.nfc.CoinTag
import com.drabenia.nfccoin.nfc.Ntag213CoinTag
import com.drabenia.nfccoin.nfc.SimulatedCoinBank
import com.drabenia.nfccoin.print.PrinterConnection
import com.drabenia.nfccoin.session.TagGate
import com.drabenia.nfccoin.ui.feedback.FeedbackEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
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

/**
 * The app's single view model: holds [UiState], opens the screens and runs every operation.
 *
 * Members are grouped in regions by feature. The ui/ action and helper classes (InfrastructureProbe,
 * SimulatedTapAction, TagDiscoveryAction, ...) are its own operations and read the internal members.
 * No top-level declarations here: ui/MainViewModelKt.kt already owns that JVM facade name.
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
        // With nothing pending a tap does nothing.
        if (op == PendingOperation.None) return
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

    // endregion

    // region Top-up

    fun openTopUp() = openScreen(Screen.TOPUP_AMOUNT)

    // endregion

    // region Charge

    fun openCharge() = openScreen(Screen.CHARGE_AMOUNT)

    // endregion

    // region Quick sale and printer

    fun openQuickSale() = openScreen(Screen.QUICK_SALE)

    fun openPrinterSetup() = openScreen(Screen.PRINTER_SETUP)

    // endregion

    // region History

    fun history() = openScreen(Screen.HISTORY)

    // endregion

    // region Refund

    fun startRefund() = openScreen(Screen.REFUND, PendingOperation.RefundInspect)

    // endregion

    // region Initialize and reissue

    fun openInitialize() = openScreen(Screen.INITIALIZE, PendingOperation.Initialize)

    fun openReissue() = openScreen(Screen.REISSUE)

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

    fun openEnrollment() = openScreen(Screen.ENROLLMENT)

    fun openScan() = openScreen(Screen.SCAN)

    fun openDeskScan() = openScreen(Screen.DESK_SCAN)

    fun openTicketValidation() = openScreen(Screen.TICKET_VALIDATE)

    fun askLogOut() = _state.update { it.copy(confirmingLogout = true) }

    // endregion

    // region Operators and shifts

    fun openOperatorLogin() = openScreen(Screen.OPERATOR)

    fun openShiftClose() = openScreen(Screen.SHIFT_CLOSE)

    fun switchShift(profile: Profile) = _state.update { it.copy(activeProfile = profile) }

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

    fun saveDraft() {
        val draft = _state.value.productDraft ?: return
        val existing = draft.id?.let { id -> _state.value.chargeProducts.firstOrNull { it.id == id } }
        scope.launch {
            SaveDraftAction(existing, this@MainViewModel, draft, Money.parseCents(draft.priceText), ProductKind.CHARGE)()
            reloadProducts()
        }
    }

    fun deleteProduct(product: ProductEntity) {
        scope.launch { productRepository.delete(product); pushCatalog(); reloadProducts() }
    }

    fun reorderProducts(ids: List<Long>) {
        scope.launch { productRepository.reorder(ProductKind.CHARGE, ids); pushCatalog(); reloadProducts() }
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
