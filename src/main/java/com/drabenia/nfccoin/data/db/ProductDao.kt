/*
 * Room access for the products table: flows that re-emit the grid whenever rows change, one-shot
 * reads and counts, inserts that abort on a key conflict, and transactional bulk replace and
 * update. Every list read sorts by kind, then position, then id, so tiles that share a position
 * still come out in a stable order.
 */
package com.drabenia.nfccoin.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {
    @Query("SELECT * FROM products ORDER BY kind, position, id")
    fun observeAll(): Flow<List<ProductEntity>>

    @Query("SELECT * FROM products ORDER BY kind, position, id")
    suspend fun all(): List<ProductEntity>

    @Query("SELECT * FROM products WHERE kind = :kind ORDER BY position, id")
    fun observeByKind(kind: ProductKind): Flow<List<ProductEntity>>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(product: ProductEntity): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAll(products: List<ProductEntity>)

    @Update
    suspend fun update(product: ProductEntity)

    @Delete
    suspend fun delete(product: ProductEntity)

    @Query("DELETE FROM products")
    suspend fun deleteAll()

    @Query("DELETE FROM products WHERE kind = :kind")
    suspend fun deleteKind(kind: ProductKind)

    /**
     * COALESCE turns the empty case into -1, so maxPosition + 1 gives 0 for a kind's first tile;
     * positions 0 to 4 give 4, so the next tile gets 5.
     */
    @Query("SELECT COALESCE(MAX(position), -1) FROM products WHERE kind = :kind")
    suspend fun maxPosition(kind: ProductKind): Int

    @Query("SELECT COUNT(*) FROM products WHERE kind = :kind")
    suspend fun countByKind(kind: ProductKind): Int

    @Query("SELECT COUNT(*) FROM products")
    suspend fun count(): Int

    /**
     * Null when the table is empty, because MIN over no rows is NULL.
     */
    @Query("SELECT MIN(id) FROM products")
    suspend fun minId(): Long?

    /** Replaces all products: delete + insert in one transaction. */
    @Transaction
    suspend fun replaceAll(products: List<ProductEntity>) {
        // Both steps share one transaction, so if insertAll throws, for example through ABORT on a
        // duplicate id, the delete is rolled back and the old rows stay.
        deleteAll()
        insertAll(products)
    }

    @Transaction
    suspend fun updateAll(products: List<ProductEntity>) {
        // Update matches each entity by primary key, so one with no stored row changes nothing; if
        // any call throws, the earlier updates in the loop are rolled back too.
        products.forEach { update(it) }
    }
}
