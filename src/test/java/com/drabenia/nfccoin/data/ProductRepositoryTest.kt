/*
 * Runs ProductRepository over an in-memory Room database, with the record of seeded kinds kept in
 * a local set through the two lambdas. Default products are seeded once. The test then adds,
 * edits, reorders and deletes one product, checking ids, positions and trimmed names along the
 * way.
 */
package com.drabenia.nfccoin.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.drabenia.nfccoin.data.db.AppDatabase
import com.drabenia.nfccoin.data.db.ProductKind
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProductRepositoryTest {
    @Test
    fun productsAreSeededAddedEditedReorderedAndDeleted() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
        val seeded = mutableSetOf<ProductKind>()
        val repo = ProductRepository(db.productDao(), { it in seeded }, { seeded += it })

        assertTrue(repo.seedDefaultsIfEmpty())
        // The second call seeds nothing and returns false.
        assertFalse(repo.seedDefaultsIfEmpty())
        val defaults = repo.observe(ProductKind.CHARGE).first()
        // The eight defaults get ids -1 down to -8. The added product continues the sequence at
        // -9, with position 8, after the defaults.
        assertEquals((-1L downTo -8L).toList(), defaults.map { it.id })
        assertTrue(defaults.single { it.name == "Cubata" }.containsAlcohol)

        repo.add(" Bocata ", 450, ProductKind.CHARGE, colorIndex = 2)
        val added = repo.all().last()
        assertEquals(-9L to 8, added.id to added.position)
        assertEquals("Bocata", added.name)

        repo.update(added, "Bocata gran", 500, colorIndex = 3)
        // Only two ids are listed. They move to the front, and the remaining products keep their
        // earlier order behind them.
        repo.reorder(ProductKind.CHARGE, listOf(-9L, -2L))
        val reordered = repo.observe(ProductKind.CHARGE).first()
        assertEquals(listOf(-9L, -2L, -1L, -3L), reordered.take(4).map { it.id })
        assertEquals(Triple("Bocata gran", 500L, 3), reordered[0].let { Triple(it.name, it.priceCents, it.colorIndex) })

        repo.delete(reordered[0])
        // Deleting the added product leaves exactly the eight defaults.
        assertEquals((-1L downTo -8L).toSet(), repo.all().map { it.id }.toSet())
        db.close()
    }
}
