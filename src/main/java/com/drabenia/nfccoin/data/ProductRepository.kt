package com.drabenia.nfccoin.data

import com.drabenia.nfccoin.data.db.ProductDao
import com.drabenia.nfccoin.data.db.ProductEntity
import com.drabenia.nfccoin.data.db.ProductKind
import kotlinx.coroutines.flow.Flow

/**
 * CRUD facade over the products table.
 */
class ProductRepository(
    private val dao: ProductDao,
    private val hasSeeded: (ProductKind) -> Boolean = { false },
    private val markSeeded: (ProductKind) -> Unit = {},
    private val unmarkSeeded: (ProductKind) -> Unit = {},
) {

    fun observe(kind: ProductKind): Flow<List<ProductEntity>> = dao.observeByKind(kind)

    /**
     * Seeds the default charge catalogue, unless it was already marked as seeded or charge rows
     * already exist. Returns true when the defaults were inserted.
     */
    suspend fun seedDefaultsIfEmpty(): Boolean {
        // The flag is checked first, so a catalogue the user emptied after seeding is not
        // refilled; only forgetLocal clears it.
        if (hasSeeded(ProductKind.CHARGE)) return false
        if (dao.countByKind(ProductKind.CHARGE) > 0) return false
        restoreDefaults(ProductKind.CHARGE)
        return true
    }

    /** Deletes all stored top-up rows. */
    suspend fun dropStoredTopUps() {
        dao.deleteKind(ProductKind.TOPUP)
    }

    /** Deletes the charge products and clears the seeded flag, so the defaults get seeded again. */
    suspend fun forgetLocal() {
        dao.deleteKind(ProductKind.CHARGE)
        unmarkSeeded(ProductKind.CHARGE)
    }

    /** Re-adds the factory catalogue for a kind after the existing rows, then marks it as seeded. */
    suspend fun restoreDefaults(kind: ProductKind) {
        // Ids go below both zero and every existing id, e.g. minId -8 gives -9, -10, …; minId 5
        // gives -1, -2, ….
        val base = minOf(0L, dao.minId() ?: 0L) - 1
        val start = dao.maxPosition(kind) + 1
        val defaults = defaultProducts().filter { it.kind == kind }.mapIndexed { i, p ->
            p.copy(id = base - i, position = start + i)
        }
        dao.insertAll(defaults)
        // Marked only after the insert returns, so a failed insert leaves the kind unseeded.
        markSeeded(kind)
    }

    /** Adds a custom product at the end of its grid (new ids stay < 0). */
    suspend fun add(name: String, priceCents: Long, kind: ProductKind, colorIndex: Int) {
        val clean = validate(name, priceCents)
        // Id goes below zero and every stored id; position goes after the last one in this kind's
        // grid.
        dao.insert(
            ProductEntity(
                id = minOf(0L, dao.minId() ?: 0L) - 1,
                name = clean,
                priceCents = priceCents,
                kind = kind,
                position = dao.maxPosition(kind) + 1,
                colorIndex = colorIndex,
            ),
        )
    }

    suspend fun update(product: ProductEntity, name: String, priceCents: Long, colorIndex: Int) {
        val clean = validate(name, priceCents)
        dao.update(product.copy(name = clean, priceCents = priceCents, colorIndex = colorIndex))
    }

    suspend fun delete(product: ProductEntity) {
        dao.delete(product)
    }

    /** Persists a manual order (drag-and-drop): [orderedIds] is the full new grid order. */
    suspend fun reorder(kind: ProductKind, orderedIds: List<Long>) {
        // Id breaks ties between equal positions, so the base order is stable.
        val grid = dao.all().filter { it.kind == kind }.sortedWith(compareBy({ it.position }, { it.id }))
        val byId = grid.associateBy { it.id }
        // Duplicate ids keep their first slot; ids not in this kind's grid are dropped.
        val ordered = orderedIds.distinct().mapNotNull(byId::get)
        val missing = grid.filter { it.id !in orderedIds } // rows the gesture didn't cover: append, keep their order
        // Missing rows follow the ordered ones; only rows whose position changed are written, e.g.
        // positions 0,1,3 become 0,1,2 and one row updates.
        dao.updateAll(ProductOrder.renumber(ordered + missing))
    }

    private fun validate(name: String, priceCents: Long): String {
        // Length is checked after trimming, so surrounding spaces neither count nor get stored.
        // Price must be 1..MAX_PRICE_CENTS cents.
        val clean = name.trim()
        require(clean.isNotEmpty()) { "El nombre no puede estar vacio" }
        require(clean.length <= MAX_NAME_LENGTH) { "El nombre es demasiado largo" }
        require(priceCents > 0) { "El precio debe ser mayor que cero" }
        require(priceCents <= MAX_PRICE_CENTS) { "El precio es demasiado alto" }
        return clean
    }

    suspend fun all(): List<ProductEntity> = dao.all()

    companion object {
        const val MAX_NAME_LENGTH = 24

        /** Upper price limit, in cents. */
        const val MAX_PRICE_CENTS = 100_000L

        // Seeded defaults use fixed negative ids.
        fun defaultProducts(): List<ProductEntity> = listOf(
            ProductEntity(-1, "Aigua", 150, ProductKind.CHARGE, 0, colorIndex = 5, category = "Begudes"),
            ProductEntity(-2, "Refresc", 200, ProductKind.CHARGE, 1, colorIndex = 2, category = "Begudes"),
            ProductEntity(-3, "Cervesa 0,0", 300, ProductKind.CHARGE, 2, colorIndex = 6, category = "Begudes"),
            ProductEntity(-4, "Cervesa", 300, ProductKind.CHARGE, 3, colorIndex = 3, category = "Alcohol", containsAlcohol = true),
            ProductEntity(-5, "Energètic", 300, ProductKind.CHARGE, 4, colorIndex = 4, category = "Begudes"),
            ProductEntity(-6, "Cubata", 600, ProductKind.CHARGE, 5, colorIndex = 7, category = "Alcohol", containsAlcohol = true),
            ProductEntity(-7, "Patates", 100, ProductKind.CHARGE, 6, colorIndex = 1, category = "Menjar"),
            ProductEntity(-8, "Got", 100, ProductKind.CHARGE, 7, colorIndex = 0, category = "Altres"),
        )

    }
}
