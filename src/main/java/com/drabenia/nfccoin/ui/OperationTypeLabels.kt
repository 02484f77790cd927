package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.domain.OperationType

// Labels en español de cara al usuario final (operador/cajero).
val OperationType.spanishLabel: String get() = when (this) {
    // This when has no else, so a new OperationType stops compilation until it gets a label here.
    OperationType.CREDIT -> "RECARGA"
    OperationType.DEBIT -> "COBRO"
    OperationType.REFUND -> "DEVOLUCION"
    OperationType.ENTITLE -> "ENTRADA"
    OperationType.READ -> "LECTURA"
    OperationType.INITIALIZE -> "INICIALIZACION"
}

// Encabezado de éxito en español por tipo de operación.
val OperationType.successHeadline: String get() = when (this) {
    // The same applies here: every type needs its own headline, with no fallback text.
    OperationType.CREDIT -> "RECARGA CORRECTA"
    OperationType.DEBIT -> "COBRO CORRECTO"
    OperationType.REFUND -> "SALDO DEVUELTO"
    OperationType.ENTITLE -> "ENTRADA GRABADA"
    OperationType.READ -> "LECTURA CORRECTA"
    OperationType.INITIALIZE -> "ALTA CORRECTA"
}
