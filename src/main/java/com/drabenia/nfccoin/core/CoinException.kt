/*
 * Defines the closed set of failures the coin layer raises, each as a subclass of one sealed
 * exception, so a `when` over CoinException can be checked for exhaustiveness. Every subclass
 * builds a user-facing message for Exception. The values a caller needs in order to react, such as
 * counters, ids, balances and versions, are kept as typed properties rather than parsed from that
 * text. Subclasses tied to tag I/O accept an optional cause so the underlying failure stays in the
 * chain.
 */
package com.drabenia.nfccoin.core

/**
 * Sealed, so direct subclasses can only be declared in this package and module; message and cause
 * pass straight to Exception.
 */
sealed class CoinException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    class TagRemovedDuringWrite(message: String = "Moneda retirada durante la escritura", cause: Throwable? = null) :
        CoinException(message, cause)

    class WriteUnconfirmed(message: String, cause: Throwable? = null) : CoinException(message, cause)

    class CorruptedTag(message: String = "Moneda corrupta: ningun slot valido", cause: Throwable? = null) :
        CoinException(message, cause)

    /**
     * A null reason falls back to the default text; decision is kept apart from the message so
     * callers can branch on it without reading the text.
     */
    class NotAuthorized(val decision: String, reason: String?) :
        CoinException(reason ?: "El servidor no ha autorizado la operacion")

    /**
     * Same fallback rule as NotAuthorized: detail replaces the default message only when it is
     * non-null.
     */
    class ServerUnavailable(detail: String? = null) :
        CoinException(detail ?: "Servidor no disponible: los cobros estan temporalmente bloqueados")

    /**
     * The message states that presentedCounter is below knownCounter; e.g. presented 41 against
     * known 42 means the tag holds an older state than one already seen for uidHex.
     */
    class RollbackDetected(val uidHex: String, val presentedCounter: Long, val knownCounter: Long) :
        CoinException("Contador $presentedCounter inferior al ultimo conocido $knownCounter: la moneda ha vuelto atras")

    class UnsupportedFormat(val version: Int) : CoinException("Formato de moneda no soportado (version $version)")

    /**
     * The message is fixed and includes neither event id, so code that needs to show or compare
     * them must read the properties; terminalEventName defaults to null.
     */
    class WrongEvent(
        val coinEventId: Int,
        val terminalEventId: Int,
        val terminalEventName: String? = null,
    ) : CoinException("Moneda ya usada. Esta moneda pertenece a otro evento.")

    class WrongCompany(val coinCompanyId: Long, val terminalCompanyId: Long) : CoinException(
        "Esta moneda es de otra empresa (moneda: $coinCompanyId, terminal: $terminalCompanyId)",
    )

    class WrongKeyVersion(val coinKeyVersion: Int, val terminalKeyVersion: Int) : CoinException(
        "Moneda de otra generacion de claves (moneda: v$coinKeyVersion, terminal: v$terminalKeyVersion)",
    )

    class InvalidTag(message: String = "El tag no pertenece a este sistema", cause: Throwable? = null) :
        CoinException(message, cause)

    class AuthenticationFailed(
        message: String = "Autenticacion PWD fallida",
        cause: Throwable? = null,
    ) : CoinException(message, cause)

    class TagCommunication(message: String, cause: Throwable? = null) : CoinException(message, cause)

    class NotInitialized(message: String = "Moneda no inicializada") : CoinException(message)

    class AlreadyInitialized(val coinId: Long, val balanceCents: Long) :
        CoinException("Esta moneda ya ha sido inicializada")

    class RetiredStockCoin(val uidHex: String) :
        CoinException("Pulsera de stock antigua: no es válida. Retírala y entrega otra.")

    class TestCoinNotAllowed : CoinException("Pulsera de prueba: no vale en el evento. Retírala y entrega una normal.")

    /**
     * Only coinEventId appears in the message; reason is carried as a property and is not part of
     * the text.
     */
    class CoinFromAnotherEvent(val coinEventId: Int, val reason: String) : CoinException(
        "Este dispositivo pertenece al evento $coinEventId. Si lo reutilizas, su saldo se borra.",
    )

    class CounterExhausted(val counter: Long) :
        CoinException("Contador agotado ($counter): la moneda debe retirarse")

    class CoinBlocked(val uidHex: String) : CoinException("Esta moneda esta bloqueada y no puede usarse")

    /**
     * The reason text is appended after the formatted amount, following a colon.
     */
    class InvalidAmount(val amountCents: Long, reason: String) :
        CoinException("Importe invalido (${Money.format(amountCents)}): $reason")

    class BalanceOverflow(val balanceCents: Long, val amountCents: Long, val maxCents: Long) : CoinException(
        "Saldo maximo superado: ${Money.format(balanceCents)} + ${Money.format(amountCents)} > " +
            Money.format(maxCents),
    )

    class InsufficientBalance(val balanceCents: Long, val requestedCents: Long) : CoinException(
        "Saldo insuficiente: disponible ${Money.format(balanceCents)}, solicitado ${Money.format(requestedCents)}",
    )

    /**
     * The limit in the message is the literal 15 and type is not in the text; a caller showing
     * which consumption type hit the limit must read the property.
     */
    class TooManyConsumptions(val type: Int) :
        CoinException("La pulsera ya tiene el maximo de consumiciones de este tipo (15)")

    class CannotUpgradeFormat(val counter: Long, val balanceCents: Long) :
        CoinException("Esta pulsera no se puede pasar al formato nuevo (contador $counter, saldo $balanceCents): retirala")

    class NothingToRefund : CoinException("Este dispositivo no tiene saldo que devolver")

    class CoinRefunded(val uidHex: String) : CoinException("Este dispositivo ya fue devuelto y esta retirado de circulacion")

    class TerminalNotProvisioned : CoinException("Terminal sin aprovisionar: falta la clave del evento")

    class TerminalNotEnrolled(val coinCompanyId: Long) : CoinException(
        "Este terminal no esta dado de alta y no puede leer los dispositivos del evento $coinCompanyId. " +
            "Los dispositivos estan bien: da de alta el terminal otra vez.",
    )

    class TopUpBelowCoinPrice(val paidCents: Long, val coinPriceCents: Long) : CoinException(
        "La primera recarga tiene que ser mayor que el precio del dispositivo " +
            "(${Money.format(coinPriceCents)}). Se han entregado ${Money.format(paidCents)}.",
    )

    class OperationNotAllowed(val profile: Profile, operation: String) :
        CoinException("Un terminal en modo ${profile.label} no puede $operation")

    class MinorRestricted : CoinException("Pulsera de menor: no se le puede cobrar alcohol ni bebidas energéticas.")
}
