package com.drabenia.nfccoin.core

/**
 * Una línea de un cobro de barra: qué producto, cuántas unidades y a qué PVP.
 * Se congela el precio unitario ([unitCents]) en el momento de la venta, para
 * que un cambio de precio en el catálogo no reescriba el coste de una venta pasada.
 */
data class SaleLine(val productId: Long, val quantity: Int, val unitCents: Long) {
    val totalCents: Long get() = unitCents * quantity
}
