package com.drabenia.nfccoin.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One product on the cashier grid. Prices are integer cents.
 */
@Entity(
    tableName = "products",
    indices = [Index(value = ["kind", "position"])],
)
/**
 * Integer cents avoid float rounding, for example 2.50 is stored as 250. Positions may repeat
 * within a kind, and the queries break ties by id.
 */
data class ProductEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    /** Price in cents. */
    val priceCents: Long,
    val kind: ProductKind,
    /** Tile ordering within kind. */
    val position: Int,
    /** Tile color index. */
    val colorIndex: Int = 0,
    /** Consumption type raw value. Null = none set. */
    val consumptionType: Int? = null,
    /** Category label. Null = none. */
    val category: String? = null,
    /** Whether the product contains alcohol. */
    val containsAlcohol: Boolean = false,
)
