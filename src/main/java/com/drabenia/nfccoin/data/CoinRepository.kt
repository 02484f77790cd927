package com.drabenia.nfccoin.data

import com.drabenia.nfccoin.core.CoinException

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
