package com.drabenia.nfccoin.ui

/**
 * Each constant is one screen to navigate to. Reordering the entries changes their ordinal() and
 * compareTo results. Renaming one changes its name() and what valueOf accepts. Any code relying on
 * these must change along with the enum.
 */
enum class Screen {
    HOME,               // menú principal
    READ,               // leer moneda
    TOPUP_AMOUNT,       // recarga: elegir importe
    CHARGE_AMOUNT,      // cobro: teclear importe
    QUICK_SALE,         // cobrar un ítem concreto
    PRINTER_SETUP,      // configurar impresora
    TAP,                // esperar tap
    INITIALIZE,         // emitir tarjeta nueva (alta)
    HISTORY,            // historial de movimientos
    COIN_HISTORY,       // historial de una moneda
    LIVE_DATA,          // datos en vivo
    REFUND,             // devolución
    REFUND_CONFIRM,     // confirmar devolución
    OPERATOR,           // operador
    SHIFT_CLOSE,        // cierre de caja
    PRODUCTS_EDITOR,    // editor de productos
    COIN_PRICE,         // precio del coin
    DIAGNOSTICS,        // diagnóstico
    ENROLLMENT,         // empadronar cliente
    SCAN,               // escaneo
    DESK_SCAN,          // escaneo de mostrador
    OPERATOR_ADMIN,     // gestión de operadoras
    REISSUE,            // reemisión de tarjeta
    CAJAS,              // lista de cajas
    CAJA_DETAIL,        // detalle de una caja concreta
    CAJAS_TOTAL,        // total de varias cajas
    TICKET_VALIDATE,    // verificar un ticket
    OPERADORES,         // lista de operadoras
    ACCESO,             // acceso de una operadora
    ACCESO_DETAIL,      // editar el acceso de una operadora
}
