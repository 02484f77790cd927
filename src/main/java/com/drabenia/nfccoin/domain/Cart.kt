package com.drabenia.nfccoin.domain

import com.drabenia.nfccoin.core.CoinEntitlements
import com.drabenia.nfccoin.core.Money

/**
 * Carrito de venta del POS. Inmutable: cada operación devuelve un [Cart] nuevo.
 *
 * Guarda [CartLine], no [ChargeLine] directamente, para poder restar por
 * producto (quitar una unidad no toca lo demás).
 */
data class Cart(val lines: List<CartLine> = emptyList()) {

    /**
     * Example: 2 × 150 + 1 × 300 = 600 cents.
     */
    val totalCents: Long get() = lines.sumOf { it.totalCents }

    /**
     * Counts units, not lines: 2 × A plus 1 × B gives 3.
     */
    val itemCount: Int get() = lines.sumOf { it.quantity }

    val isEmpty: Boolean get() = lines.isEmpty()

    /** Hay al menos una línea con tipo de consumo. */
    val acceptsConsumptions: Boolean get() = lines.any { it.consumptionType != null }

    /** La venta incluye alcohol. */
    val forbiddenForMinors: Boolean get() = lines.any { it.containsAlcohol }

    /**
     * Suma una unidad del producto. La primera vez que se agrega, guarda el
     * [consumptionType] si es válido.
     */
    fun add(
        productId: Long,
        name: String,
        unitPriceCents: Long,
        consumptionType: Int? = null,
        containsAlcohol: Boolean = false,
    ): Cart {
        // A zero or negative price throws IllegalArgumentException.
        require(unitPriceCents > 0) { "El precio debe ser mayor que cero" }
        val existing = lines.indexOfFirst { it.productId == productId }
        // Only the quantity grows. Name, price, consumption type and alcohol flag from the first
        // add are kept, and later arguments are ignored.
        val newLines = if (existing >= 0) {
            lines.toMutableList().also {
                it[existing] = it[existing].copy(quantity = it[existing].quantity + 1)
            }
        } else {
            // Un tipo fuera de rango degrada a venta plana en vez de tirar excepción.
            val type = consumptionType?.takeIf { it >= 0 && it < CoinEntitlements.CONSUMPTION_TYPES }
            lines + CartLine(productId, name, unitPriceCents, 1, type, containsAlcohol)
        }
        return copy(lines = newLines)
    }

    /** Resta una unidad. Si la línea llega a cero, se elimina. */
    fun removeOne(productId: Long): Cart {
        val i = lines.indexOfFirst { it.productId == productId }
        // An unknown product returns this same instance unchanged.
        if (i < 0) return this
        val line = lines[i]
        // A line at quantity 1 is removed instead of being left at zero.
        val newLines = if (line.quantity <= 1) {
            lines.filterIndexed { index, _ -> index != i }
        } else {
            lines.toMutableList().also { it[i] = line.copy(quantity = line.quantity - 1) }
        }
        return copy(lines = newLines)
    }

    /** Quita el producto entero, sin importar la cantidad. */
    fun removeAll(productId: Long): Cart =
        copy(lines = lines.filter { it.productId != productId })

    fun clear(): Cart = Cart()

    /** Resumen legible de las líneas. */
    fun describe(): String = lines.joinToString(" · ") { line ->
        if (line.quantity > 1) "${line.name} x${line.quantity}" else line.name
    }

    /** Una línea por producto con precio. */
    fun describeWithPrices(): String = lines.joinToString("\n") { line ->
        "${line.quantity} x ${line.name}  ${Money.format(line.totalCents)}"
    }
}
