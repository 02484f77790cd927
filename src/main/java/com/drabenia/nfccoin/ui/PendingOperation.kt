package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.EntitlementGrant
import com.drabenia.nfccoin.core.RefundSplit
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.domain.ChargeLine

/** Operación pendiente que espera una llave NFC. */
sealed interface PendingOperation {
    /**
     * The when has no else branch, so a new subtype will not compile until it gets a title here.
     * RefundInspect and Refund share one title, so both steps look the same on screen.
     */
    val title: String
        get() = when (this) {
            is None -> ""
            is Read -> "LEER MONEDA"
            is Initialize -> "INICIALIZAR"
            is InitializeTest -> "PULSERA DE PRUEBA"
            is Diagnose -> "DIAGNOSTICO"
            is DoorCheck -> "PUERTA"
            is Credit -> "RECARGAR"
            is Debit -> "COBRAR"
            is CaptureOldCoin -> "LEER LA PULSERA ROTA"
            is Reissue -> "REEMITIR MONEDA"
            is RefundInspect, is Refund -> "DEVOLVER SALDO"
            is Entitle -> "ENTRADA VALIDA"
        }

    /**
     * The idle state has an empty title.
     */
    data object None : PendingOperation
    data object Read : PendingOperation
    data object Initialize : PendingOperation
    data object InitializeTest : PendingOperation
    data object Diagnose : PendingOperation
    data object DoorCheck : PendingOperation

    data class Credit(
        val amountCents: Long,
        val paymentMethod: PaymentMethod? = null,
        /** Motivo de cortesía. */
        val courtesyReason: String? = null,
    ) : PendingOperation
    /**
     * The forbiddenForMinors default is taken from saleLines only at construction. copy(saleLines
     * = ...) keeps the old flag, so a copy that adds sale detail stays forbidden unless the flag
     * is also passed.
     */
    data class Debit(
        val amountCents: Long,
        /** Vacío = cobro genérico sin detalle de consumo. */
        val saleLines: String = "",
        /** Líneas del carrito, si las hay. */
        val chargeLines: List<ChargeLine>? = null,
        /** Prohibido para menores; por defecto, cuando no hay detalle de venta. */
        val forbiddenForMinors: Boolean = saleLines.isBlank(),
    ) : PendingOperation
    /** Pulsera rota: primera fase, lectura de la pulsera vieja. */
    data object CaptureOldCoin : PendingOperation
    data class Reissue(
        val balanceCents: Long,
        val oldUid: String,
        val flags: Int = 0,
    ) : PendingOperation
    /** Paso 1 de la devolución: se espera la tarjeta para inspeccionarla. */
    data object RefundInspect : PendingOperation
    /** Paso 2: se espera la MISMA tarjeta (expectedUid). */
    data class Refund(
        val expectedUid: String = "",
        /** Desglose de la devolución. */
        val split: RefundSplit? = null,
        /** Medio de pago de la devolución. */
        val paymentMethod: PaymentMethod? = null,
    ) : PendingOperation
    /** Check-in de entrada. */
    data class Entitle(
        val grant: EntitlementGrant,
        val ticketCode: String,
        val label: String,
    ) : PendingOperation {
        /**
         * This is read from grant.minor on every access. It is declared outside the constructor,
         * so equals, hashCode and copy ignore it.
         */
        val mandatory: Boolean
            get() = grant.minor
    }
}
