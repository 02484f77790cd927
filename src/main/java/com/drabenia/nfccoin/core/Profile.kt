package com.drabenia.nfccoin.core

/**
 * Perfiles de empleado y sus permisos:
 *
 *   Perfil       | Cobrar | Recargar | Historial | Catálogo | Inicializar | Venta rápida | Devolver | Cuadre | Cerrar turno | Entradas
 *   BARRA        | ✅     | ❌       | ❌        | ❌       | ❌          | ❌           | ❌       | ❌     | ✅           | ❌
 *   RECARGA      | ❌     | ✅       | ❌        | ❌       | ✅          | ✅           | ✅       | ✅     | ✅           | ❌
 *   ORGANIZADOR  | ❌     | ❌       | ✅        | ✅       | ❌          | ❌           | ❌       | ❌     | ❌           | ❌
 *   DEVOLUCIONES | ❌     | ❌       | ❌        | ❌       | ❌          | ❌           | ✅       | ❌     | ❌           | ❌
 *   PORTERO      | ❌     | ❌       | ❌        | ❌       | ❌          | ❌           | ❌       | ❌     | ❌           | ✅
 *
 * Todos los perfiles pueden leer el saldo y los movimientos de una moneda.
 */
enum class Profile(
    /** Puede cobrar. Sólo BARRA. */
    val canCharge: Boolean,
    /** Acceso al historial. Sólo ORGANIZADOR. */
    val canViewHistory: Boolean,
    /** Puede recargar. Sólo RECARGA. */
    val canTopUp: Boolean,
    /** Autoriza la devolución de una moneda. RECARGA + DEVOLUCIONES. */
    val canRefund: Boolean,
    /** Cuadre de caja del turno. Sólo RECARGA. */
    val canReconcileCash: Boolean,
    /** Cierre de turno. RECARGA + BARRA. */
    val canCloseShift: Boolean,
    /** Crea / edita productos del catálogo. Sólo ORGANIZADOR. */
    val canEditProducts: Boolean,
    /** Inicializa monedas nuevas. Sólo RECARGA. */
    val canInitialize: Boolean,
    /** Venta rápida. Sólo RECARGA. */
    val canQuickSale: Boolean,
    /** Valida entradas. Sólo PORTERO. */
    val canValidateTickets: Boolean,
    /** Etiqueta legible del perfil. */
    val label: String,
    /** Puede leer el saldo de una moneda. Todos los perfiles. */
    val canReadBalance: Boolean,
    /** Puede consultar los movimientos de una moneda. Todos los perfiles. */
    val canViewCoinHistory: Boolean,
) {
    BARRA(
        canCharge = true,
        canViewHistory = false,
        canTopUp = false,
        canRefund = false,
        canReconcileCash = false,
        canCloseShift = true,
        canEditProducts = false,
        canInitialize = false,
        canQuickSale = false,
        canValidateTickets = false,
        label = "Barra",
        canReadBalance = true,
        canViewCoinHistory = true,
    ),
    /** Perfil de taquilla: recarga, devuelve y cuadra. */
    RECARGA(
        canCharge = false,
        canViewHistory = false,
        canTopUp = true,
        canRefund = true,
        canReconcileCash = true,
        canCloseShift = true,
        canEditProducts = false,
        canInitialize = true,
        canQuickSale = true,
        canValidateTickets = false,
        label = "Taquilla",
        canReadBalance = true,
        canViewCoinHistory = true,
    ),
    ORGANIZADOR(
        canCharge = false,
        canViewHistory = true,
        canTopUp = false,
        canRefund = false,
        canReconcileCash = false,
        canCloseShift = false,
        canEditProducts = true,
        canInitialize = false,
        canQuickSale = false,
        canValidateTickets = false,
        label = "Organizador",
        canReadBalance = true,
        canViewCoinHistory = true,
    ),
    /** Personal de devoluciones: autoriza la devolución. */
    DEVOLUCIONES(
        canCharge = false,
        canViewHistory = false,
        canTopUp = false,
        canRefund = true,
        canReconcileCash = false,
        canCloseShift = false,
        canEditProducts = false,
        canInitialize = false,
        canQuickSale = false,
        canValidateTickets = false,
        label = "Devoluciones",
        canReadBalance = true,
        canViewCoinHistory = true,
    ),
    /** Valida entradas; además puede leer el saldo y los movimientos de una moneda. */
    PORTERO(
        canCharge = false,
        canViewHistory = false,
        canTopUp = false,
        canRefund = false,
        canReconcileCash = false,
        canCloseShift = false,
        canEditProducts = false,
        canInitialize = false,
        canQuickSale = false,
        canValidateTickets = true,
        label = "Portero",
        canReadBalance = true,
        canViewCoinHistory = true,
    ),
}
