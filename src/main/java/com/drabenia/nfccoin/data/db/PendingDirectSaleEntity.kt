/*
 * Room row for one direct sale queued for upload. It is keyed by an auto id, and clientSaleId is a
 * random UUID kept unique by an index.
 */
package com.drabenia.nfccoin.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "pending_direct_sales",
    indices = [Index(value = ["clientSaleId"], unique = true)]
)
/**
 * Amounts are whole cents held as Int. cashCents and cardCents default to 0, and both operator
 * fields may be null.
 */
data class PendingDirectSaleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val clientSaleId: String = UUID.randomUUID().toString(),
    val saleLines: String,
    val amountCents: Int,
    val cashCents: Int = 0,
    val cardCents: Int = 0,
    val operatorId: Long? = null,
    val operatorName: String? = null,
    val timestamp: Long,
    val syncStatus: SyncStatus = SyncStatus.PENDING,
    val syncError: String? = null
)
