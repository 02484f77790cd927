package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.RefundSplit
import com.drabenia.nfccoin.domain.OperationType

/**
 * Resultado exitoso de una operación para la UI: importes, saldos, contador y avisos.
 */
data class OperationOutcomeUi(
    val type: OperationType,
    val coinIdText: String,
    val amountCents: Long,
    val previousBalanceCents: Long,
    val newBalanceCents: Long,
    val counter: Long,
    val ledgerWarning: String?,
    val rollbackWarning: String?,
    val detail: String? = null,
    /** Reparto usado por una devolución. */
    val refundSplit: RefundSplit? = null,
    /** Coste del chip cobrado en la carga. */
    val coinFeeCents: Long = 0L,
    /** La carga activó un coin nuevo. */
    val coinActivated: Boolean = false,
    /** La carga fue de un chip de prueba. */
    val testCoin: Boolean = false,
)
