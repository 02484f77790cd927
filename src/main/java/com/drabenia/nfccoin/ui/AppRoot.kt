/*
 * Draws the whole app from one UiState snapshot: a Scaffold with a fixed footer, exactly one
 * screen picked by `state.screen`, and dialogs stacked above whichever screen is showing. Data
 * moves one way. Each screen reads `state` and reports taps through callbacks that are either
 * view-model member references or small wrappers built around `viewModel`. The view model then
 * changes the state, and recomposition draws the next screen. Hardware back goes through one
 * shared BackHandler, and each dialog is driven by its own field in the state. A dialog appears or
 * goes away only when that field changes.
 */
package com.drabenia.nfccoin.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.ui.screens.AccesoDetailScreen
import com.drabenia.nfccoin.ui.screens.AccesoScreen
import com.drabenia.nfccoin.ui.screens.AmountScreen
import com.drabenia.nfccoin.ui.screens.CajaDetailScreen
import com.drabenia.nfccoin.ui.screens.CajasScreen
import com.drabenia.nfccoin.ui.screens.CajasTotalScreen
import com.drabenia.nfccoin.ui.screens.CoinHistoryScreen
import com.drabenia.nfccoin.ui.screens.CoinPriceScreen
import com.drabenia.nfccoin.ui.screens.CourtesyReasonDialog
import com.drabenia.nfccoin.ui.screens.DiagnosticsScreen
import com.drabenia.nfccoin.ui.screens.EnrollmentScreen
import com.drabenia.nfccoin.ui.screens.HistoryScreen
import com.drabenia.nfccoin.ui.screens.HomeScreen
import com.drabenia.nfccoin.ui.screens.InitializeScreen
import com.drabenia.nfccoin.ui.screens.LiveDataScreen
import com.drabenia.nfccoin.ui.screens.LogOutDialog
import com.drabenia.nfccoin.ui.screens.OperadoresScreen
import com.drabenia.nfccoin.ui.screens.OperatorAdminScreen
import com.drabenia.nfccoin.ui.screens.OperatorScreen
import com.drabenia.nfccoin.ui.screens.PrinterSetupScreen
import com.drabenia.nfccoin.ui.screens.ProductsEditorScreen
import com.drabenia.nfccoin.ui.screens.ReadScreen
import com.drabenia.nfccoin.ui.screens.RefundConfirmScreen
import com.drabenia.nfccoin.ui.screens.RefundTapScreen
import com.drabenia.nfccoin.ui.screens.ReissueScreen
import com.drabenia.nfccoin.ui.screens.ScanScreen
import com.drabenia.nfccoin.ui.screens.ShiftCloseScreen
import com.drabenia.nfccoin.ui.screens.SimulatedReceiptDialog
import com.drabenia.nfccoin.ui.screens.SmallAmountDialog
import com.drabenia.nfccoin.ui.screens.TapScreen

/**
 * Keeps no local state and calls no `remember`, so every screen switch, dialog and title comes
 * from `state`. Recomposing with the same `state` yields the same tree, but the wrapper callbacks
 * such as `StartRead(viewModel)` are called again on each recomposition.
 */
@Composable
fun AppRoot(state: UiState, viewModel: MainViewModel) {
    // Back does nothing on the operator screen until a profile is active.
    val operatorBlocked = state.screen == Screen.OPERATOR && state.activeProfile == null
    // Disabled on HOME, so back there passes to the next handler, usually the activity's default.
    // On every other screen it is enabled and always takes the event.
    BackHandler(enabled = state.screen != Screen.HOME) {
        // When the operator screen is blocked, the handler is still enabled and swallows back. The
        // user stays on the PIN pad instead of leaving the app.
        if (!operatorBlocked) {
            // System back calls `goHome` directly instead of the screen's own `onBack`, so
            // wrappers like `GoHomeFromTap` are not run by it. For example, CAJA_DETAIL's
            // on-screen back reopens the caja list, but system back from there goes home.
            if (state.screen == Screen.COIN_HISTORY) viewModel.backToCoin() else viewModel.goHome()
        }
    }
    // The dialogs are composed before the Scaffold and do not depend on which screen is showing.
    // If several of these fields are set together, all their dialogs are composed at once.
    if (state.confirmingLogout) {
        LogOutDialog(state = state, onConfirm = viewModel::retireTerminal, onDismiss = viewModel::cancelLogOut)
    }
    // The non-null prompt is passed in as is. The dialog stays for as long as `smallAmountPrompt`
    // is non-null, whatever screen is underneath.
    state.smallAmountPrompt?.let {
        SmallAmountDialog(
            prompt = it,
            onConfirm = viewModel::confirmSmallAmount,
            onDismiss = viewModel::dismissSmallAmountPrompt
        )
    }
    // A plain flag, unlike the small-amount prompt, so the dialog gets no data from here. The
    // chosen reason goes back through `selectCourtesyReason`.
    if (state.courtesyPrompt) {
        CourtesyReasonDialog(onSelect = viewModel::selectCourtesyReason, onDismiss = viewModel::dismissCourtesyPrompt)
    }
    // The footer is on every screen. Scaffold's `padding` reserves its height, and `mod` carries
    // that padding into each screen; a screen that ignored its modifier would draw under the
    // footer.
    Scaffold(
        bottomBar = {
            FooterBar()
        }
    ) { padding ->
        val mod = Modifier.padding(padding)
        // The Box itself fills the whole area without the padding. Only the screens, through
        // `mod`, are inset, and they are anchored top-left.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Only the branch for the current `state.screen` is composed. Leaving a screen drops
            // its composition, so anything it remembered is lost on return.
            when (state.screen) {
                // Each menu entry gets the wrapper made for it, or the view-model member that opens it.
                Screen.HOME -> HomeScreen(
                    state = state,
                    onRead = StartRead(viewModel),
                    onCharge = OpenChargeRef(viewModel),
                    onTopUp = OpenTopUp(viewModel),
                    onQuickSale = OpenQuickSaleRef(viewModel),
                    onRefund = StartRefund(viewModel),
                    onInitialize = viewModel::openInitialize,
                    onReissue = viewModel::openReissue,
                    testCoinsOpen = viewModel.testCoinsOpen(),
                    onInitializeTest = { viewModel.openInitialize(test = true) },
                    onValidateTickets = OpenTicketValidation(viewModel),
                    onHistory = viewModel::history,
                    onLiveData = OpenLiveDataRef(viewModel),
                    onOperadores = OpenOperadores(viewModel),
                    onProductsEditor = OpenProductsEditor(viewModel),
                    onCoinPrice = OpenCoinPrice(viewModel),
                    onOperatorAdmin = OpenOperatorAdmin(viewModel),
                    onEnroll = OpenEnrollment(viewModel),
                    onScan = viewModel::openScan,
                    onOperatorLogin = OpenOperatorLogin(viewModel),
                    onDeskScan = viewModel::openDeskScan,
                    onClose = OpenShiftClose(viewModel),
                    onDeskCount = OpenDeskCount(viewModel),
                    onDeskClose = OpenDeskClose(viewModel),
                    onSwitchProfile = SwitchShift(viewModel),
                    onPrinter = OpenPrinterSetupRef(viewModel),
                    onDiagnostics = StartDiagnostics(viewModel),
                    onLogOut = AskLogOut(viewModel),
                    onExitDemo = ExitDemoMode(viewModel),
                    modifier = mod
                )
                // History of the coin just read; back leaves for home.
                Screen.READ -> ReadScreen(state, OpenCoinHistory(viewModel), GoHome(viewModel), mod)
                // The title is recomputed on every recomposition from `state.paymentMethod`. If
                // the state switches to CORTESIA, the header reads "CARGA ESPECIAL" while the
                // action button still says "RECARGAR".
                Screen.TOPUP_AMOUNT -> {
                    // Only the title depends on this. All callbacks are the same for courtesy and
                    // normal top-ups.
                    val cortesia = state.paymentMethod == PaymentMethod.CORTESIA
                    // The three AmountScreen branches share the same keypad, product and
                    // payment-method callbacks. They differ only in labels, `onConfirm` and
                    // `onBack`, so a change to the shared wiring should be made in all three.
                    AmountScreen(
                        state = state,
                        title = if (cortesia) "CARGA ESPECIAL" else "RECARGAR",
                        actionLabel = "RECARGAR",
                        blocksLabel = "IMPORTES",
                        onSelectTab = viewModel::selectAmountTab,
                        onProduct = viewModel::selectProduct,
                        onRemoveProduct = RemoveProductRef(viewModel),
                        onClearAll = ClearAllRef(viewModel),
                        onDigit = AppendDigitRef(viewModel),
                        onSeparator = AppendSeparatorRef(viewModel),
                        onDelete = DeleteDigitRef(viewModel),
                        onClear = ClearAmountRef(viewModel),
                        onConfirm = viewModel::continueTopup,
                        onEditBlocks = OpenProductsEditorRef(viewModel),
                        onBack = GoHomeFromTopUpRef(viewModel),
                        onPaymentMethod = SelectPaymentMethodRef(viewModel),
                        onRefreshCatalog = RefreshProductCatalogRef(viewModel),
                        accentColor = MaterialTheme.colorScheme.primary,
                        modifier = mod
                    )
                }
                // A charge lists "PRODUCTOS" rather than "IMPORTES", confirms with
                // `continueCharge` and leaves through its own back wrapper. Unlike a top-up, its
                // title never changes with the payment method.
                Screen.CHARGE_AMOUNT -> AmountScreen(
                    state = state,
                    title = "COBRAR",
                    actionLabel = "COBRAR",
                    blocksLabel = "PRODUCTOS",
                    onSelectTab = viewModel::selectAmountTab,
                    onProduct = viewModel::selectProduct,
                    onRemoveProduct = RemoveProductRef(viewModel),
                    onClearAll = ClearAllRef(viewModel),
                    onDigit = AppendDigitRef(viewModel),
                    onSeparator = AppendSeparatorRef(viewModel),
                    onDelete = DeleteDigitRef(viewModel),
                    onClear = ClearAmountRef(viewModel),
                    onConfirm = viewModel::continueCharge,
                    onEditBlocks = OpenProductsEditorRef(viewModel),
                    onBack = GoHomeFromChargeRef(viewModel),
                    onPaymentMethod = SelectPaymentMethodRef(viewModel),
                    onRefreshCatalog = RefreshProductCatalogRef(viewModel),
                    accentColor = MaterialTheme.colorScheme.primary,
                    modifier = mod
                )
                // Same keypad as a charge, but confirming goes to `confirmQuickSale`; the simulated
                // printer's receipt is shown over it until dismissed.
                Screen.QUICK_SALE -> {
                    // Shares every keypad callback with CHARGE_AMOUNT; only the title, the confirm
                    // wrapper and the back wrapper differ.
                    AmountScreen(
                        state = state,
                        title = "VENTA TICKET",
                        actionLabel = "COBRAR",
                        blocksLabel = "PRODUCTOS",
                        onSelectTab = viewModel::selectAmountTab,
                        onProduct = viewModel::selectProduct,
                        onRemoveProduct = RemoveProductRef(viewModel),
                        onClearAll = ClearAllRef(viewModel),
                        onDigit = AppendDigitRef(viewModel),
                        onSeparator = AppendSeparatorRef(viewModel),
                        onDelete = DeleteDigitRef(viewModel),
                        onClear = ClearAmountRef(viewModel),
                        onConfirm = ConfirmQuickSaleRef(viewModel),
                        onEditBlocks = OpenProductsEditorRef(viewModel),
                        onBack = GoHomeFromQuickSaleRef(viewModel),
                        onPaymentMethod = SelectPaymentMethodRef(viewModel),
                        onRefreshCatalog = RefreshProductCatalogRef(viewModel),
                        accentColor = MaterialTheme.colorScheme.primary,
                        modifier = mod
                    )
                    // The receipt dialog is composed inside this branch. A `simulatedReceipt` that
                    // is set while another screen is showing is not drawn until the screen is
                    // QUICK_SALE again.
                    state.simulatedReceipt?.let { SimulatedReceiptDialog(it, DismissSimulatedReceiptRef(viewModel)) }
                }
                // The on-screen back here uses `backToHome`, while system back uses `goHome`.
                Screen.PRINTER_SETUP -> PrinterSetupScreen(
                    state = state,
                    onSelect = SelectPrinterRef(viewModel),
                    onBack = viewModel::backToHome,
                    modifier = mod
                )
                // TAP serves two flows. A pending Entitle writes an entry onto a wristband, and
                // anything else is a money tap on a coin.
                Screen.TAP -> {
                    // A safe cast, so a null or non-Entitle pending falls through to the money
                    // branch instead of failing.
                    val entitle = state.pending as? PendingOperation.Entitle
                    // `mandatory` changes the title, the instruction and the back label together.
                    // A mandatory entitle offers "CANCELAR · NO ENTRA" and an optional one offers
                    // "SIN PULSERA". The entitle's label is added on a second line of the
                    // instruction.
                    if (entitle != null) {
                        TapScreen(
                            state = state,
                            title = if (entitle.mandatory) "ENTRADA DE MENOR" else "ENTRADA VALIDA",
                            instruction = if (entitle.mandatory) {
                                "Graba la pulsera antes de dejarle pasar:\n${entitle.label}"
                            } else {
                                "Acerca la pulsera para grabar:\n${entitle.label}"
                            },
                            subtitle = null,
                            onDone = GoHomeAfterTap(viewModel),
                            onBack = GoHomeFromTap(viewModel),
                            modifier = mod,
                            backLabel = if (entitle.mandatory) "CANCELAR · NO ENTRA" else "SIN PULSERA"
                        )
                    } else {
                        // Anything that is not a Debit is shown as a top-up, including a null or
                        // other pending operation.
                        val isCharge = state.pending is PendingOperation.Debit
                        // The subtitle shows the pending operation's own amount when there is one.
                        // With a pending Credit of 1500 cents it formats 1500, even if the
                        // keypad's `state.amountCents` holds another value. It falls back to
                        // `state.amountCents` only when there is no Credit or Debit pending.
                        TapScreen(
                            state = state,
                            title = if (isCharge) "COBRAR" else "RECARGAR",
                            instruction = "Acerca la moneda al telefono",
                            subtitle = Money.format(
                                when (val p = state.pending) {
                                    is PendingOperation.Credit -> p.amountCents
                                    is PendingOperation.Debit -> p.amountCents
                                    else -> state.amountCents
                                }
                            ),
                            onDone = GoHomeAfterTap(viewModel),
                            onBack = GoHomeFromTap(viewModel),
                            modifier = mod
                        )
                    }
                }
                // Edits are reported through `updateCoinPrice` and `saveCoinPrice` is a separate
                // action. The on-screen back calls `goHome` directly, the same as system back.
                Screen.COIN_PRICE -> CoinPriceScreen(
                    state = state,
                    onChange = viewModel::updateCoinPrice,
                    onSave = viewModel::saveCoinPrice,
                    onBack = viewModel::goHome,
                    modifier = mod
                )
                // The server's address and the PIN are typed into the form; the test action
                // switches to demo mode as ORGANIZADOR.
                Screen.ENROLLMENT -> EnrollmentScreen(
                    state = state,
                    onServerUrlChange = viewModel::updateServerUrl,
                    onCodeChange = viewModel::updateEnrollmentCode,
                    onShowManual = ShowManualServerRef(viewModel),
                    onSearch = DiscoverServerRef(viewModel),
                    onSubmit = SubmitEnrollmentRef(viewModel),
                    onBack = viewModel::goHome,
                    onDemo = { viewModel.enableDemoMode(com.drabenia.nfccoin.core.Profile.ORGANIZADOR) },
                    modifier = mod
                )
                // Only this scan screen offers a way without the camera: the enrollment form with
                // the server's address to type.
                Screen.SCAN -> ScanScreen(
                    state = state,
                    onScanned = OnQrScannedRef(viewModel),
                    onManual = ShowEnrollmentFormRef(viewModel),
                    onBack = viewModel::goHome,
                    modifier = mod
                )
                // Desk and ticket scans pass no manual path. They differ from SCAN only in their
                // result handler and wording.
                Screen.DESK_SCAN -> ScanScreen(
                    state = state,
                    onScanned = DeskScannedRef(viewModel),
                    onManual = null,
                    onBack = CancelDeskScanRef(viewModel),
                    modifier = mod,
                    title = "TAQUILLA",
                    hint = "Escanea el QR pegado en el mostrador de la taquilla"
                )
                // Like DESK_SCAN it has no manual entry. Its on-screen back is plain `goHome`,
                // while the desk scan leaves through `CancelDeskScanRef`. System back skips that
                // cancel wrapper too.
                Screen.TICKET_VALIDATE -> ScanScreen(
                    state = state,
                    onScanned = TicketScannedRef(viewModel),
                    onManual = null,
                    onBack = viewModel::goHome,
                    modifier = mod,
                    title = "VALIDAR ENTRADA",
                    hint = "Apunta al QR de la entrada"
                )
                // Positional arguments: state, back callback, modifier.
                Screen.DIAGNOSTICS -> DiagnosticsScreen(state, viewModel::backToHome, mod)
                // The four actions (capture, reason, authorize, write) are all handed over at
                // once. The order they may run in is left to ReissueScreen and the view model.
                Screen.REISSUE -> ReissueScreen(
                    state = state,
                    onCapture = StartReissueCaptureRef(viewModel),
                    onReasonChange = UpdateReissueRef(viewModel),
                    onAuthorize = RequestReissueRef(viewModel),
                    onWrite = StartReissueWriteRef(viewModel),
                    onBack = GoHome(viewModel),
                    modifier = mod
                )
                // Finishing and backing out use different wrappers, `GoHomeAfterInitialize` and
                // `GoHome`, although both lead out of the screen.
                Screen.INITIALIZE -> InitializeScreen(
                    state = state,
                    onDone = GoHomeAfterInitialize(viewModel),
                    onBack = GoHome(viewModel),
                    modifier = mod
                )
                Screen.REFUND -> {
                    // REFUND has two phases keyed on `state.outcome`. Once it is set, TapScreen
                    // shows the completed refund of the whole balance; before that,
                    // RefundTapScreen waits for the read.
                    if (state.outcome != null) {
                        // Passing `subtitle = null` means no amount is shown for a refund, unlike
                        // a charge or top-up on the same TapScreen.
                        TapScreen(
                            state = state,
                            title = "DEVOLVER SALDO",
                            instruction = "Acerca el dispositivo para devolver todo su saldo",
                            subtitle = null,
                            onDone = GoHomeAfterTap(viewModel),
                            onBack = GoHomeFromTap(viewModel),
                            modifier = mod
                        )
                    } else {
                        // Only a back callback is given, so nothing here moves the flow forward.
                        // The step to the completed phase depends on the view model setting
                        // `state.outcome`.
                        RefundTapScreen(
                            state = state,
                            onBack = GoHomeFromRefundTap(viewModel),
                            modifier = mod
                        )
                    }
                }
                // Confirming awaits the same coin to burn its balance; back avoids that step.
                Screen.REFUND_CONFIRM -> RefundConfirmScreen(
                    state = state,
                    onMethod = ChooseRefundMethod(viewModel),
                    onConfirm = ConfirmRefund(viewModel),
                    onBack = GoHomeFromRefundConfirm(viewModel),
                    modifier = mod
                )
                // The on-screen back is not gated here, even when no profile is active; only
                // system back is blocked above. Any such check for this button would have to live
                // in `GoHomeFromOperator`.
                Screen.OPERATOR -> OperatorScreen(
                    state = state,
                    onDigit = UpdateOperatorPin(viewModel),
                    onConfirm = SubmitOperatorPin(viewModel),
                    onBack = GoHomeFromOperator(viewModel),
                    modifier = mod
                )
                // Choosing an operator and confirming the retirement are two separate callbacks,
                // so selection alone does not retire anyone.
                Screen.OPERATOR_ADMIN -> OperatorAdminScreen(
                    state = state,
                    onSelect = SelectOperatorToRetire(viewModel),
                    onConfirm = RetireOperator(viewModel),
                    onBack = GoHomeFromOperatorAdmin(viewModel),
                    modifier = mod
                )
                // The declared cash is typed through `UpdateDeclaredCash` before
                // `ConfirmShiftClose` is called.
                Screen.SHIFT_CLOSE -> ShiftCloseScreen(
                    state = state,
                    onDeclaredChange = UpdateDeclaredCash(viewModel),
                    onConfirm = ConfirmShiftClose(viewModel),
                    onBack = GoHomeFromShiftClose(viewModel),
                    modifier = mod
                )
                // Refreshing is a manual action, since nothing in this branch reloads the data on
                // its own.
                Screen.LIVE_DATA -> LiveDataScreen(
                    state = state,
                    onRefresh = RefreshLiveData(viewModel),
                    onBack = GoHomeFromLiveData(viewModel),
                    modifier = mod
                )
                // Taquilla maps to `Profile.RECARGA` and barra to `Profile.BARRA`, both opening
                // the same CAJAS screen with a different profile. Acceso goes through its own
                // wrapper to the ACCESO screen.
                Screen.OPERADORES -> OperadoresScreen(
                    state = state,
                    onViewTaquilla = { viewModel.openCajas(Profile.RECARGA) },
                    onViewBarra = { viewModel.openCajas(Profile.BARRA) },
                    onViewAcceso = OpenAccesoFromOperadores(viewModel),
                    onBack = GoHomeFromOperadores(viewModel),
                    modifier = mod
                )
                // `onVer` opens the detail of a caja, `onVerTodas` the totals of all of them.
                Screen.CAJAS -> CajasScreen(
                    state = state,
                    onVer = OpenCajaDetail(viewModel),
                    onVerTodas = OpenCajasTotal(viewModel),
                    onRefresh = RefreshCajas(viewModel),
                    onBack = OpenOperadoresFromCajas(viewModel),
                    modifier = mod
                )
                Screen.ACCESO -> AccesoScreen(
                    state = state,
                    onVer = OpenAccesoDetail(viewModel),
                    onRefresh = RefreshAcceso(viewModel),
                    onBack = OpenOperadoresFromAcceso(viewModel),
                    modifier = mod
                )
                Screen.ACCESO_DETAIL -> AccesoDetailScreen(
                    state = state,
                    onRefresh = RefreshAccesoDetail(viewModel),
                    onBack = viewModel::backToAcceso,
                    modifier = mod
                )
                // Back reopens the caja list for the profile of the loaded `state.cajas`. If
                // `cajas` is null it falls back to RECARGA, so the user lands on the taquilla
                // list. The lambda reads the `state` of the composition that built it.
                Screen.CAJA_DETAIL -> CajaDetailScreen(
                    state = state,
                    onRefresh = RefreshCajaDetail(viewModel),
                    onBack = { val p = state.cajas?.profile ?: Profile.RECARGA; viewModel.openCajas(p) },
                    modifier = mod
                )
                // Uses the same fallback as CAJA_DETAIL, so the totals screen returns to the list
                // it came from, or to RECARGA when `cajas` is null.
                Screen.CAJAS_TOTAL -> CajasTotalScreen(
                    state = state,
                    onRefresh = RefreshCajasTotal(viewModel),
                    onBack = { val p = state.cajas?.profile ?: Profile.RECARGA; viewModel.openCajas(p) },
                    modifier = mod
                )
                // Back returns to the coin, as the BackHandler does.
                Screen.COIN_HISTORY -> CoinHistoryScreen(
                    state = state,
                    onBack = BackToCoin(viewModel),
                    modifier = mod
                )
                // No back callback is passed here, so the only way out shown in this file is
                // system back, which calls `goHome`.
                Screen.HISTORY -> HistoryScreen(
                    state = state,
                    onTopCard = viewModel::onHistoryCard,
                    modifier = mod
                )
                // Edits stay in a draft until `saveDraft`, which stores the product here and
                // publishes the catalogue.
                Screen.PRODUCTS_EDITOR -> ProductsEditorScreen(
                    state = state,
                    onAdd = StartNewProduct(viewModel),
                    onEdit = StartEditProduct(viewModel),
                    onDelete = DeleteProduct(viewModel),
                    onReorder = ReorderProducts(viewModel),
                    onDraftChange = viewModel::updateDraft,
                    onSaveDraft = SaveDraft(viewModel),
                    onDismissDraft = DismissDraft(viewModel),
                    onBack = viewModel::goHome,
                    modifier = mod
                )
            }
        }
    }
}
