package com.drabenia.nfccoin.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Building one without a transactionId draws a fresh random UUID each time, while copy() keeps the
 * current one, so updates made through copy() keep the same transactionId. Money fields are whole
 * cents in Long, and a new record starts PENDING with zero sync attempts.
 */
@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val transactionId: String = UUID.randomUUID().toString(),
    val uid: String,
    val coinId: Long,
    val eventId: Int,
    val type: TransactionType,
    val amountCents: Long,
    val previousBalanceCents: Long,
    val newBalanceCents: Long,
    val counter: Long,
    val timestamp: Long,
    val syncStatus: SyncStatus = SyncStatus.PENDING,
    val syncError: String? = null,
    val slotWritten: String? = null,
    val paymentMethod: PaymentMethod? = null,
    val cashCents: Long = 0,                // Cash portion
    val cardCents: Long = 0,                // Card portion
    val courtesyCents: Long = 0,            // Courtesy portion
    val courtesyReason: String? = null,     // Reason for courtesy credit
    val onlineCents: Long = 0,              // Online portion
    val voucherId: String? = null,          // ID of voucher redeemed in this transaction
    val stockBatchId: Long? = null,
    val coinFeeCents: Long = 0,
    val saleLines: String = "",
    val terminalId: String = "",
    val operatorId: Long? = null,           // Operator user ID
    val operatorName: String? = null,       // Operator name for display
    val companyId: Long = 0,
    val signature: String = "",
    val reissueOfUid: String = "",          // If reissue: original tag UID
    val syncAttempts: Int = 0,              // Number of times server-sync was attempted
    val lastSyncAttempt: Long = 0,
    val degraded: Boolean = false,
    val previousFlags: Long? = null,
    val newFlags: Long? = null,
    val consumptionsUsed: String? = null,
    val ticketCode: String? = null,
)
