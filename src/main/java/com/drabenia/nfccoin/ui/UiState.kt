package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.AccessGate
import com.drabenia.nfccoin.core.AmountInput
import com.drabenia.nfccoin.core.Edition
import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.core.TerminalRole
import com.drabenia.nfccoin.core.TopUpAmounts
import com.drabenia.nfccoin.data.db.IncidentEntity
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.data.db.ProductEntity
import com.drabenia.nfccoin.data.db.TransactionEntity
import com.drabenia.nfccoin.data.sync.InfrastructureState
import com.drabenia.nfccoin.data.sync.Operator
import com.drabenia.nfccoin.domain.Cart
import com.drabenia.nfccoin.domain.DiagnosticsReport
import com.drabenia.nfccoin.print.PrinterTransport
import com.drabenia.nfccoin.session.TagGate

/**
 * An immutable snapshot of the whole screen. The defaults describe a fresh terminal: home screen,
 * waiting for a tag, NFC assumed supported and enabled until reported otherwise, and coin ids
 * starting at 1.
 */
data class UiState(
    val screen: Screen = Screen.HOME,
    val pending: PendingOperation = PendingOperation.None,
    val sessionState: TagGate.State = TagGate.State.WAITING_FOR_TAG,
    val nfcSupported: Boolean = true,
    val nfcEnabled: Boolean = true,
    val busy: Boolean = false,

    val amountTab: AmountTab = AmountTab.BLOCKS,
    val cart: Cart = Cart(),
    /** Amount typed on the keypad; see [keypadCents]. */
    val keypadText: String = "",
    /** Product blocks for every screen but top-up; see [blocksForScreen]. */
    val chargeProducts: List<ProductEntity> = emptyList(),
    val productDraft: ProductDraft? = null,
    val coin: CoinDisplay? = null,

    val outcome: OperationOutcomeUi? = null,
    val diagnostics: DiagnosticsReport? = null,
    val history: List<TransactionEntity> = emptyList(),
    val pendingSyncCount: Int = 0,
    val sync: SyncState = SyncState(),
    val incidents: List<IncidentEntity> = emptyList(),
    val infrastructure: InfrastructureState = InfrastructureState(),
    val coinPriceCents: Long = 0,
    val terminalsOnline: Int? = null,
    /** Online terminal counts keyed by role. */
    val terminalsOnlineByRole: Map<String, Int> = emptyMap(),
    val ticketingPublished: Boolean = false,
    val demoMode: Boolean = false,
    val enrollment: EnrollmentForm? = null,
    val reissue: ReissueState? = null,
    val nextCoinId: Long = 1,
    val initializedInBatch: Int = 0,
    val foreignCoin: ForeignCoinWarning? = null,

    val terminalLabel: String = "",

    val companyId: Long = 0,
    val terminalEventId: Int = 0,
    val eventName: String = "",
    val companyName: String = "",

    val printerTransport: PrinterTransport? = null,
    val printerIdentifier: String? = null,
    val simulatedReceipt: String? = null,
    /** This terminal's role; its profiles feed [reachableProfiles]. */
    val role: TerminalRole = TerminalRole.DEFAULT,

    val activeProfile: Profile? = null,

    val roleNoLongerValid: Boolean = false,

    val edition: Edition = Edition.CURRENT,

    val adminPrompt: AdminPrompt? = null,

    val smallAmountPrompt: SmallAmountPrompt? = null,

    val paymentMethod: PaymentMethod? = null,

    val courtesyReason: String? = null,

    val courtesyPrompt: Boolean = false,

    val simulator: SimulatorState = SimulatorState(),

    /** Operator roster; [operatorRole] is looked up here. */
    val operators: List<Operator> = emptyList(),

    /** The signed-in operator; null when signed out. */
    val operator: OperatorSession? = null,

    val justClosedShift: Boolean = false,

    val deskMode: Boolean = false,

    val cashDeskName: String? = null,

    val operatorPrompt: OperatorPrompt = OperatorPrompt(),

    val operatorToRetire: Long? = null,

    val scanGeneration: Int = 0,

    val scanFeedback: ScanFeedback? = null,

    val confirmingLogout: Boolean = false,

    val shift: ShiftSummary? = null,

    val refund: RefundState? = null,

    val coinPrice: CoinPriceForm? = null,

    val liveData: LiveState? = null,

    val cajas: CajasState? = null,

    val cajaDetail: CajaDetailState? = null,

    val cajasTotal: CajasTotalState? = null,

    val acceso: AccesoState? = null,

    val accesoDetail: AccesoDetailState? = null,

    val coinHistory: CoinHistoryState? = null,

    val info: String? = null,
    val error: String? = null,
) {
    // These getters are recomputed on every read and never stored, so a copy() that changes
    // keypadText or cart always updates the totals. For example, a 500-cent cart plus 250 keyed
    // cents gives amountCents of 750.
    val keypadCents: Long get() = AmountInput.toCents(keypadText)
    /** Basket total plus the keyed-in amount. */
    val amountCents: Long get() = cart.totalCents + keypadCents
    // True only in the success state that waits for the tag to be removed. Every other session
    // state reads false.
    val waitingForRemoval: Boolean get() = sessionState == TagGate.State.SUCCESS_WAITING_REMOVAL

    /** On the top-up screen the blocks are the top-up presets. */
    val blocksForScreen: List<ProductEntity>
        get() = if (screen == Screen.TOPUP_AMOUNT) TopUpAmounts.PRESETS else chargeProducts

    /** The signed-in operator's role, looked up in [operators];
     *  null when signed out or not listed. */
    val operatorRole: TerminalRole?
        get() {
            // When signed out, this returns before scanning the roster.
            val id = operator?.id ?: return null
            // If the roster holds the same id twice, the first entry's role wins. An operator
            // missing from the roster yields null, just as being signed out does.
            return operators.firstOrNull { it.id == id }?.role
        }

    /** The role's profiles the signed-in operator may enter. */
    val reachableProfiles: List<Profile>
        get() = role.profiles.filter {
            // Membership is checked with the terminal's edition as well, so a profile the role
            // lists can still be unreachable for this edition. An empty result makes homeProfile
            // fall back to role.homeProfile.
            AccessGate.operatorMayEnter(operatorRole, it, edition)
        }

    /** The last reachable profile, or the role's home profile when none is reachable. */
    val homeProfile: Profile?
        get() = reachableProfiles.lastOrNull() ?: role.homeProfile

    /** Barra and recarga, where both this terminal's role and the operator allow them. */
    val startableProfiles: List<Profile>
        get() = listOf(Profile.BARRA, Profile.RECARGA)
            .filter { role.allows(it) }
            .filter { AccessGate.operatorMayEnter(operatorRole, it) }

    /** Only an enrolled, non-demo terminal offers log-out. */
    val canLogOut: Boolean
        get() = sync.enrolled && !demoMode
}
