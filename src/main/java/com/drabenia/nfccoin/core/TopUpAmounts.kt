package com.drabenia.nfccoin.core

import com.drabenia.nfccoin.data.db.ProductEntity
import com.drabenia.nfccoin.data.db.ProductKind

/**
 * Pantalla rápida de recarga:
 *
 * Los botones son "productos" virtuales con ids NEGATIVOS y kind=TOPUP.
 */
object TopUpAmounts {

    /** Importes predefinidos en céntimos. */
    val CENTS: List<Long> = listOf(100, 500, 1000, 2000, 5000, 10000)

    /** Primer id reservado: FIRST_ID - i para cada importe. */
    private const val FIRST_ID = -900_001L

    /**
     * All presets share this colour. Each one's position is its index (0 to 5), and ids run
     * from -900001 down to -900006.
     */
    private const val COLOR = 4

    /** Productos virtuales para el grid. */
    val PRESETS: List<ProductEntity> = CENTS.mapIndexed { i, cents ->
        ProductEntity(
            id = FIRST_ID - i,
            name = "${cents / 100} €",
            priceCents = cents,
            kind = ProductKind.TOPUP,
            position = i,
            colorIndex = COLOR
        )
    }
}
