package com.drabenia.nfccoin.data

import com.drabenia.nfccoin.core.CoinException
import com.drabenia.nfccoin.core.EntitlementGrant
import com.drabenia.nfccoin.core.Hex
import com.drabenia.nfccoin.core.RefundSplit
import com.drabenia.nfccoin.data.db.IncidentType
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.data.db.TransactionEntity
import com.drabenia.nfccoin.data.sync.PendingRecharge
import com.drabenia.nfccoin.domain.ChargeLine
import com.drabenia.nfccoin.domain.CoinDiagnostics
import com.drabenia.nfccoin.domain.CoinService
import com.drabenia.nfccoin.domain.CoinSnapshot
import com.drabenia.nfccoin.domain.DiagnosticsReport
import com.drabenia.nfccoin.domain.OperationResult
import com.drabenia.nfccoin.nfc.CoinTag
import com.drabenia.nfccoin.nfc.NfcLog
import java.util.UUID
import kotlin.jvm.internal.Ref

/** Mensaje de usuario en castellano para cualquier error del flujo de cobro. */
fun Throwable.toUserMessage(): String = friendlyMessage()

/**
 * Branches written with "message ?:" show the exception's own text when it has one. The other
 * branches always show fixed text and ignore the message. CorruptedTag shows its message only when
 * it starts with "No se ha podido leer"; otherwise it shows the generic text. Blocked and refunded
 * coins share one text. Any other Throwable shows its own message, or "Error inesperado" when that
 * is null.
 */
private fun Throwable.friendlyMessage(): String = when (this) {
    is CoinException.InsufficientBalance -> message ?: "Saldo insuficiente"
    is CoinException.InvalidAmount -> message ?: "Importe invalido"
    is CoinException.BalanceOverflow -> message ?: "Saldo maximo superado"
    is CoinException.NotInitialized -> "Moneda sin inicializar"
    is CoinException.AlreadyInitialized -> message ?: "Esta moneda ya ha sido inicializada"
    is CoinException.InvalidTag -> "Esta no es una moneda del sistema"
    is CoinException.TerminalNotEnrolled -> message ?: "Terminal sin dar de alta"
    is CoinException.WrongCompany -> "Esta moneda es de otra empresa"
    is CoinException.WrongKeyVersion -> "Moneda de una generacion de claves anterior"
    is CoinException.TerminalNotProvisioned -> "Terminal sin aprovisionar: falta la clave de la empresa"
    is CoinException.UnsupportedFormat -> message ?: "Formato no soportado"
    is CoinException.AuthenticationFailed -> "Autenticacion fallida: la moneda no es de este terminal"
    is CoinException.RollbackDetected -> "Moneda rechazada: ha vuelto a un estado anterior"
    is CoinException.ServerUnavailable -> message ?: "Servidor no disponible. Los cobros estan temporalmente bloqueados."
    is CoinException.CoinBlocked,
    is CoinException.CoinRefunded -> "Esta moneda está desactivada: ya se devolvió su saldo o está bloqueada."
    is CoinException.NothingToRefund -> "Este dispositivo no tiene saldo que devolver"
    is CoinException.NotAuthorized -> message ?: "El servidor no ha autorizado la operacion"
    is CoinException.CorruptedTag ->
        message?.takeIf { it.startsWith("No se ha podido leer") } ?: "Moneda corrupta"
    is CoinException.TagRemovedDuringWrite -> "Moneda retirada antes de tiempo. No se ha cobrado nada."
    is CoinException.WriteUnconfirmed ->
        message ?: "No se pudo confirmar. Comprueba el saldo antes de volver a cobrar."
    is CoinException.CounterExhausted -> "Moneda agotada: retirar de circulacion"
    is CoinException.TagCommunication -> "Error de comunicacion NFC. Vuelve a acercar la moneda."
    else -> message ?: "Error inesperado"
}

/**
 * The coordinator. Every money-moving operation is executed against the coin
 * through [CoinService] and then recorded in the local ledger.
 *
 * Before touching a coin, blocked and already refunded coins are rejected and
 * a security incident is recorded. Counters lower than one this terminal
 * already saw are reported as rollbacks.
 */
class CoinRepository(
    internal val coinService: CoinService,
    private val transactionRepository: TransactionRepository,
    private val diagnostics: CoinDiagnostics,
    internal val settings: AppSettings,
    /** Active coin blocklist. */
    private val isBlocked: (uidHex: String) -> Boolean = { false },
    /** Authoritative reference asked before a coin's state is written; true means degraded. */
    internal val authorizeSale: suspend (authorizationId: String, uidHex: String,
                                         counter: Long, balanceCents: Long,
                                         type: String, amountCents: Long,
                                         paymentMethod: String?, voucherId: String?) -> Boolean =
        ::authorizeNotDegraded,
    /** Checked before a coin is initialized with a positive balance. */
    private val requireOfflineMoneyCreationAllowed: suspend (uidHex: String) -> Unit = ::allowOfflineMoneyCreation,
    /** Pending recharge for that coin, or null. */
    private val checkPendingRecharge: suspend (uidHex: String) -> PendingRecharge? = ::noPendingRecharge,
    /** Releases an authorization if the operation on the coin fails. */
    private val releaseAuthority: suspend (authorizationId: String, uidHex: String) -> Unit = ::skipAuthorityRelease,
) {
    /* Guard installed by [withAuthority] for the duration of one operation;
     * null outside of it. */
    @Volatile private var pendingAuthorization:
        (suspend (uidHex: String, counter: Long, balanceCents: Long) -> Unit)? = null

    suspend fun read(tag: CoinTag): CoinSnapshot = coinService.readCoin(tag)

    /** True if the coin is on the blocklist or was already refunded. */
    suspend fun isDeactivated(uidHex: String): Boolean =
        isBlocked(uidHex) || transactionRepository.wasRefunded(uidHex)

    /** True if the entitlement for that ticket was already granted. */
    suspend fun entitlementGranted(ticketCode: String): Boolean =
        transactionRepository.entitlementGranted(ticketCode)

    suspend fun readBalance(tag: CoinTag): Outcome {
        val result = coinService.readBalance(tag)
        val rollback = detectRollback(result.uidHex, result.counter)
        return finish(result, rollbackWarning = rollback?.message)
    }

    /**
     * Called before the coin's state is written. Inside an operation the
     * installed authorization guard runs; otherwise the local rollback check.
     */
    suspend fun guardBeforeWrite(uidHex: String, counter: Long, balanceCents: Long) {
        pendingAuthorization?.let {
            it(uidHex, counter, balanceCents)
            return
        }
        localGuard(uidHex, counter, balanceCents)
    }

    /** Refuses a counter lower than one this terminal already saw and records the incident. */
    suspend fun localGuard(uidHex: String, counter: Long, balanceCents: Long) {
        val rollback = detectRollback(uidHex, counter) ?: return
        val message = "Presentado contador $counter con saldo $balanceCents; " +
            "este terminal ya vio el contador ${rollback.knownCounter}"
        recordIncident(IncidentType.ROLLBACK, uidHex, message)
        throw rollback
    }

    /**
     * @param paymentMethod how the client pays.
     * @param courtesyReason non-null ⇒ courtesy load, recorded on the ledger.
     * @param voucherId non-null ⇒ load backed by a voucher, recorded on the ledger.
     */
    suspend fun credit(
        tag: CoinTag,
        amountCents: Long,
        paymentMethod: PaymentMethod,
        courtesyReason: String? = null,
        voucherId: String? = null,
    ): Outcome {
        rejectIfBlocked(tag)
        rejectIfRefunded(tag)
        return withAuthority("CREDIT", amountCents, paymentMethod,
                             courtesyReason = courtesyReason, voucherId = voucherId) {
            creditCoin(paymentMethod, this, tag, amountCents)
        }
    }

    /**
     * A sale. A pending recharge is applied first.
     *
     * @param forbiddenForMinors sale that a minor cannot be charged; by
     *   default true when there are no sale lines.
     */
    suspend fun debit(
        tag: CoinTag,
        amountCents: Long,
        saleLines: String = "",
        forbiddenForMinors: Boolean = saleLines.isBlank(),
    ): Outcome {
        rejectIfBlocked(tag)
        rejectIfRefunded(tag)
        applyPendingRecharge(tag)
        return withAuthority("DEBIT", amountCents, null, saleLines) {
            debitCoin(this, tag, amountCents, forbiddenForMinors)
        }
    }

    /**
     * A multi-line sale: the coin is charged once for all [lines].
     *
     * @param forbiddenForMinors sale that a minor cannot be charged; by
     *   default true when there are no sale lines.
     */
    suspend fun charge(
        tag: CoinTag,
        lines: List<ChargeLine>,
        totalCents: Long,
        saleLines: String = "",
        forbiddenForMinors: Boolean = saleLines.isBlank(),
    ): Outcome {
        rejectIfBlocked(tag)
        rejectIfRefunded(tag)
        applyPendingRecharge(tag)
        return withAuthority("DEBIT", totalCents, null, saleLines) {
            chargeCoin(this, tag, lines, forbiddenForMinors)
        }
    }

    /** Grants an entitlement on the coin and records it under [ticketCode]. */
    suspend fun grant(
        tag: CoinTag,
        grant: EntitlementGrant,
        ticketCode: String,
    ): Outcome {
        rejectIfBlocked(tag)
        rejectIfRefunded(tag)
        val result = coinService.grant(tag, grant)
        return finish(result, rollbackWarning = null, ticketCode = ticketCode)
    }

    /**
     * If a recharge is pending for this coin, credits it before the sale.
     * Any failure is logged and the sale goes on.
     */
    private suspend fun applyPendingRecharge(tag: CoinTag) {
        val uidHex = Hex.encode(tag.getUid())
        val pending = runCatching { checkPendingRecharge(uidHex) }.getOrNull() ?: return
        try {
            credit(tag, pending.amountCents, PaymentMethod.ONLINE, voucherId = pending.voucherId)
        } catch (t: Throwable) {
            NfcLog.w("Autorecarga pendiente (vale ${pending.voucherId}) no se pudo aplicar; se sigue al cobro", t)
        }
    }

    /**
     * A refund.
     *
     * @param split optional split of the refund.
     */
    suspend fun refund(
        tag: CoinTag,
        paymentMethod: PaymentMethod,
        split: RefundSplit? = null,
    ): Outcome {
        rejectIfBlocked(tag)
        rejectIfRefunded(tag)
        return withAuthority("REFUND", null, paymentMethod, refundSplit = split) {
            refundCoin(this, tag)
        }
    }

    /**
     * Runs [operation] with an authorization guard installed for
     * [guardBeforeWrite], then records the result under a fresh
     * authorization id. If the operation fails, an obtained authorization
     * is released (best-effort) and the error is rethrown.
     */
    private suspend fun withAuthority(
        type: String,
        amountCents: Long?,
        paymentMethod: PaymentMethod?,
        saleLines: String = "",
        refundSplit: RefundSplit? = null,
        courtesyReason: String? = null,
        voucherId: String? = null,
        operation: suspend () -> OperationResult,
    ): Outcome {
        val authorizationId = UUID.randomUUID().toString()
        val authorizedUid = Ref.ObjectRef<String?>()
        val degraded = Ref.BooleanRef()
        pendingAuthorization = { uidHex, counter, balanceCents ->
            localGuard(uidHex, counter, balanceCents)
            authorizeWithCoin(this, authorizedUid, degraded, authorizationId, type, amountCents,
                paymentMethod, voucherId, uidHex, counter, balanceCents)
        }
        try {
            val result = operation()                          // ← the coin's state is moved here
            return finish(result, rollbackWarning = null, transactionId = authorizationId,
                degraded = degraded.element,
                paymentMethod = paymentMethod, saleLines = saleLines,
                refundSplit = refundSplit, courtesyReason = courtesyReason,
                voucherId = voucherId)
        } catch (t: Throwable) {
            authorizedUid.element?.let { runCatching { releaseAuthority(authorizationId, it) } }
            throw t
        } finally {
            pendingAuthorization = null
        }
    }

    /**
     * Card initialization.
     *
     * - [force] = initialize even if the card already holds a coin.
     * - [reissueOfUid] = UID of the coin this one replaces, stored on the ledger row.
     * - [initialFlags] = flags the coin is born with.
     */
    suspend fun initialize(
        tag: CoinTag,
        initialBalanceCents: Long = 0,
        force: Boolean = false,
        reissueOfUid: String? = null,
        initialFlags: Int = 0,
    ): Outcome {
        rejectIfBlocked(tag)
        // Creating a coin with balance needs the offline money creation check.
        if (initialBalanceCents > 0) {
            val uidHex = Hex.encode(tag.getUid())
            requireOfflineMoneyCreationAllowed(uidHex)
        }
        val anchorId = settings.peekNextCoinId()
        val assigned = coinService.initializeCoin(tag, anchorId, initialBalanceCents,
            force = force, initialFlags = initialFlags)
        settings.nextCoinId()                               // id consumed
        val stamped = assigned.copy(reissueOfUid = reissueOfUid)
        return finish(stamped, rollbackWarning = null)
    }

    suspend fun diagnose(tag: CoinTag): DiagnosticsReport = diagnostics.inspect(tag)

    /** Refuses a coin on the blocklist and records the incident. */
    private suspend fun rejectIfBlocked(tag: CoinTag) {
        val uidHex = Hex.encode(tag.getUid())
        if (!isBlocked(uidHex)) return
        recordIncident(IncidentType.BLOCKED_COIN, uidHex, "Moneda bloqueada presentada en caja")
        throw CoinException.CoinBlocked(uidHex)
    }

    /** Refuses a coin whose refund is already in the ledger and records the incident. */
    private suspend fun rejectIfRefunded(tag: CoinTag) {
        val uidHex = Hex.encode(tag.getUid())
        if (!transactionRepository.wasRefunded(uidHex)) return
        recordIncident(IncidentType.BLOCKED_COIN, uidHex, "Dispositivo ya devuelto presentado de nuevo")
        throw CoinException.CoinRefunded(uidHex)
    }

    /** Records a committed operation in the ledger. If recording fails the
     *  operation still counts: the error is logged and returned in
     *  [Outcome.ledgerError]. */
    private suspend fun finish(
        result: OperationResult,
        rollbackWarning: String?,
        transactionId: String? = null,
        degraded: Boolean = false,
        paymentMethod: PaymentMethod? = null,
        saleLines: String = "",
        refundSplit: RefundSplit? = null,
        courtesyReason: String? = null,
        voucherId: String? = null,
        ticketCode: String? = null,
    ): Outcome = try {
        val row = transactionRepository.record(result, transactionId = transactionId,
            degraded = degraded,
            paymentMethod = paymentMethod, saleLines = saleLines, refundSplit = refundSplit,
            courtesyReason = courtesyReason, voucherId = voucherId, ticketCode = ticketCode)
        Outcome(result = result, ledgerRow = row, rollbackWarning = rollbackWarning,
            degraded = degraded)
    } catch (e: Exception) {
        NfcLog.e("La operacion se completo en la moneda pero no se pudo registrar localmente", e)
        Outcome(result = result, ledgerRow = null, ledgerError = e.message ?: "error desconocido",
            rollbackWarning = rollbackWarning, degraded = degraded)
    }

    /** Compares the presented counter with the ledger's highest seen. */
    private suspend fun detectRollback(uidHex: String, counter: Long): CoinException.RollbackDetected? {
        val known = transactionRepository.highestKnownCounter(uidHex) ?: return null
        if (counter >= known) return null
        return CoinException.RollbackDetected(uidHex, counter, known)
    }

    private suspend fun recordIncident(type: IncidentType, uidHex: String, detail: String) {
        try {
            transactionRepository.recordIncident(type, uidHex, detail)
        } catch (e: Exception) {
            // A failure to record the incident must not hide the original refusal.
            NfcLog.e("No se pudo registrar el incidente $type", e)
        }
    }

    data class Outcome(
        val result: OperationResult,
        val ledgerRow: TransactionEntity?,
        val ledgerError: String? = null,
        val rollbackWarning: String? = null,
        val degraded: Boolean = false,
    )
}
