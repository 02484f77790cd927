package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.core.CoinException
import com.drabenia.nfccoin.data.db.IncidentType
import com.drabenia.nfccoin.nfc.NfcLog

/**
 * Puerta de autorizacion de las operaciones de saldo.
 *
 *  1. Guarda local — [localGuard].
 *  2. Si el dispositivo NO esta enrolado -> POS sin red, se acepta sin servidor.
 *  3. Si esta enrolado -> se consulta al servidor.
 *     - Respuesta clara: se acepta (sync) o se rechaza con su motivo.
 *     - Sin comunicacion: se aplica la politica del EVENTO:
 *         * Recargas degradadas permitidas -> se acepta, se marca `degraded` y
 *           queda incidente DEGRADED_TRANSACTION.
 *         * Recargas bloqueadas -> se rechaza con `ServerUnavailable`.
 *         * Devoluciones -> NUNCA sin servidor: se rechaza con `ServerUnavailable`.
 */
class SaleAuthorizer(
    /** Estado efectivo del dispositivo: enrollment + politicas de seguridad. */
    private val infrastructure: () -> InfrastructureState,
    private val activeClient: () -> CounterAuthorityClient?,
    private val reportFailure: () -> Unit,
    private val localGuard: suspend (uidHex: String, counter: Long, balanceCents: Long) -> Unit,
    private val recordIncident: suspend (
        type: IncidentType,
        uidHex: String?,
        detail: String,
        degraded: Boolean
    ) -> Unit
) {
    private companion object {
        const val TYPE_CREDIT = "CREDIT"
        const val TYPE_REFUND = "REFUND"
    }

    /**
     * Autoriza una operacion de saldo. Lanza [CoinException] si se rechaza.
     * @return true si se acepto en modo degradado sin el servidor remoto, false si
     *         lo autorizo el servidor o el dispositivo no esta enrolado. El llamador
     *         debe marcar la transaccion como `degraded` cuando sea true.
     */
    suspend fun authorize(
        transactionId: String,
        uidHex: String,
        counter: Long,
        balanceCents: Long,
        type: String,
        amountCents: Long,
        paymentMethod: String? = null,
        voucherId: String? = null
    ): Boolean {
        // 1. Las garantias locales ocurren antes de cualquier consulta al servidor.
        localGuard(uidHex, counter, balanceCents)

        // Without a client the event policy applies directly; reportFailure only runs when a call
        // was made and got no answer.
        val client = activeClient()
            ?: return handleNoServer(uidHex, type)

        val result = client.authorize(
            transactionId, uidHex, counter, balanceCents, type, amountCents,
            paymentMethod, voucherId
        )
        // A null result means no response from the server, not a rejection, so it goes to the
        // offline policy instead of raising an incident.
        if (result == null) {
            // No hubo respuesta del servidor -> degradado / rechazo segun la regla.
            reportFailure()
            NfcLog.w("La autoridad de contador no responde; se aplica la politica del evento")
            return handleNoServer(uidHex, type)
        }
        // Server approval is never degraded, so the caller gets false.
        if (result.authorized) return false // autorizado por el servidor

        // Rechazo del servidor -> fraude / conflicto / moneda bloqueada.
        val reason = result.reason ?: result.decision
        // The incident is stored before throwing, flagged non-degraded. Its detail falls back to
        // the decision code when the server gives no reason.
        recordIncident(
            incidentFor(result.decision), uidHex, reason, false
        )
        // Rollback is raised with the server's knownCounter, or with the local counter when the
        // server omits it.
        when (result.decision) {
            "ROLLBACK_DETECTED", "COUNTER_CONFLICT", "BALANCE_CONFLICT" ->
                throw CoinException.RollbackDetected(
                    uidHex, counter, result.knownCounter ?: counter
                )
            "COIN_BLOCKED" -> throw CoinException.CoinBlocked(uidHex)
            "COIN_REFUNDED" -> throw CoinException.CoinRefunded(uidHex)
            else -> throw CoinException.NotAuthorized(result.decision, result.reason)
        }
    }

    /**
     * Aplica la politica de seguridad vigente del evento cuando no hay servidor.
     * Las recargas dependen de su propia politica degradada; las devoluciones
     * nunca se aceptan sin servidor.
     */
    private suspend fun handleNoServer(uidHex: String, type: String): Boolean {
        val infrastructureState = infrastructure()
        // Not enrolled returns false, the same value as server approval. The caller cannot tell
        // the two apart and marks neither as degraded.
        if (!infrastructureState.enrolled) {
            // POS operando sin coordinacion central; rige solo la validacion local.
            return false
        }
        // Refunds are checked before any degraded flag, so an enrolled device without a server
        // always rejects them.
        if (type == TYPE_REFUND) {
            throw CoinException.ServerUnavailable(
                "Servidor no disponible. Las devoluciones necesitan servidor."
            )
        }
        // Only CREDIT uses degradedTopupsAllowed. Every type other than CREDIT and REFUND uses
        // degradedAllowed.
        val degradedTopupAllowed = if (type == TYPE_CREDIT) {
            infrastructureState.degradedTopupsAllowed
        } else {
            infrastructureState.degradedAllowed
        }
        if (!degradedTopupAllowed) {
            // Only credits carry a message; other types throw with null.
            throw CoinException.ServerUnavailable(
                if (type == TYPE_CREDIT) "Servidor no disponible. Las recargas estan bloqueadas." else null
            )
        }
        // The incident is written only once acceptance is decided, flagged degraded.
        recordIncident(
            IncidentType.DEGRADED_TRANSACTION, uidHex,
            if (type == TYPE_CREDIT) "Recarga realizada sin coordinacion del servidor de evento"
            else "Operacion realizada sin coordinacion del servidor de evento",
            true
        )
        return true
    }

    /**
     * Usa el mismo criterio degradado para la creacion de dinero.
     * @return true si se acepto en modo degradado; el llamador marca `degraded`.
     */
    suspend fun authorizeMoneyCreation(uidHex: String): Boolean {
        // If a client exists this returns false without querying it. The offline policy runs only
        // when there is no client.
        if (activeClient() != null) return false
        return handleNoServer(uidHex, TYPE_CREDIT)
    }

    /**
     * Unknown decisions are logged as COUNTER_CONFLICT and thrown as NotAuthorized.
     */
    private fun incidentFor(decision: String): IncidentType = when (decision) {
        "ROLLBACK_DETECTED" -> IncidentType.ROLLBACK
        "COUNTER_CONFLICT", "BALANCE_CONFLICT" ->
            IncidentType.COUNTER_CONFLICT
        "COIN_BLOCKED", "COIN_REFUNDED" -> IncidentType.BLOCKED_COIN
        else -> IncidentType.COUNTER_CONFLICT
    }
}
