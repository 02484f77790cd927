package com.drabenia.nfccoin.session

// Serializa y desduplica el acceso al slot del lector (antirrebote e idempotencia).
//   WAITING_FOR_TAG        -> se acepta cualquier UID (salvo el ultimo exitoso dentro del cooldown).
//   PROCESSING             -> se rechaza todo hasta SUCCESS/FAILURE.
//   SUCCESS_WAITING_REMOVAL-> se rechaza el mismo UID hasta confirmar su retirada; otro UID
//                             (distinto de la ultima operacion) ya inicia nueva operacion.
// removalConfirmed() libera el estado cuando se confirma la retirada.
// Sin removal, un guardian por tiempo libera tras removalTimeoutMs para no dejar la app bloqueada.
class TagGate(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val cooldownMs: Long = 2500L,
    private val removalTimeoutMs: Long = 15_000L
) {
    enum class State { WAITING_FOR_TAG, PROCESSING, SUCCESS_WAITING_REMOVAL }

    enum class Reason { BUSY, AWAITING_REMOVAL, DEBOUNCE }

    sealed interface Decision {
        data object Accepted : Decision
        data class Rejected(val reason: Reason, val message: String) : Decision
    }

    var state: State = State.WAITING_FOR_TAG
        private set
    var currentUid: String? = null
        private set

    private var lastSuccessUid: String? = null
    private var lastSuccessAt: Long = 0L
    private var successStateEnteredAt: Long = 0L

    // Synchronized so two tag callbacks arriving together cannot both be accepted.
    @Synchronized
    fun acquire(uidHex: String): Decision {
        val now = clock()
        // The removal timeout is only checked here, when a tag arrives. The comparison is strict:
        // after a success at 1000, a tag at 16000 still waits and one at 16001 is accepted.
        if (state == State.SUCCESS_WAITING_REMOVAL && now - successStateEnteredAt > removalTimeoutMs) {
            state = State.WAITING_FOR_TAG
            currentUid = null
        }
        return when (state) {
            State.PROCESSING -> Decision.Rejected(
                Reason.BUSY,
                "Operacion en curso, espera"
            )
            State.SUCCESS_WAITING_REMOVAL -> {
                // The UID is compared with the last success, not with currentUid.
                if (uidHex == lastSuccessUid) {
                    Decision.Rejected(Reason.AWAITING_REMOVAL, "Retira la moneda antes de la siguiente operacion")
                } else {
                    startProcessing(uidHex)
                    Decision.Accepted
                }
            }
            State.WAITING_FOR_TAG -> {
                // The cooldown still applies after a confirmed removal. After a success at 0, the
                // same UID is rejected at 2400 and accepted at 2500.
                if (uidHex == lastSuccessUid && now - lastSuccessAt < cooldownMs) {
                    Decision.Rejected(Reason.DEBOUNCE, "Retira la moneda antes de la siguiente operacion")
                } else {
                    startProcessing(uidHex)
                    Decision.Accepted
                }
            }
        }
    }

    private fun startProcessing(uidHex: String) {
        state = State.PROCESSING
        currentUid = uidHex
    }

    // The state is not checked, so success() moves to waiting-for-removal from any state.
    @Synchronized
    fun success(uidHex: String) {
        lastSuccessUid = uidHex
        lastSuccessAt = clock()
        successStateEnteredAt = lastSuccessAt
        currentUid = uidHex
        state = State.SUCCESS_WAITING_REMOVAL
    }

    @Synchronized
    fun failure() {
        // lastSuccessUid is kept, so the debounce for the earlier success still applies.
        state = State.WAITING_FOR_TAG
        currentUid = null
    }

    // Retirada confirmada: libera el estado de espera.
    @Synchronized
    fun removalConfirmed() {
        // Removal in any other state is ignored.
        if (state == State.SUCCESS_WAITING_REMOVAL) {
            state = State.WAITING_FOR_TAG
            currentUid = null
        }
    }

    // Olvida todo el estado, incluida la ultima operacion exitosa.
    @Synchronized
    fun reset() {
        state = State.WAITING_FOR_TAG
        currentUid = null
        lastSuccessUid = null
        lastSuccessAt = 0L
        successStateEnteredAt = 0L
    }
}
