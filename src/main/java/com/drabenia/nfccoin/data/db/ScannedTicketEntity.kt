package com.drabenia.nfccoin.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * One queued ticket-scan attempt.
 *
 * [qr] keeps the raw scanned payload.
 *
 * [syncStatus] defaults to PENDING for new scans; [syncError] holds the last sync error.
 */
@Entity(
    tableName = "scanned_tickets",
    indices = [
        Index(value = ["sync_status", "scanned_at"]),
        Index(value = ["code"]),
    ],
)
data class ScannedTicketEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "client_scan_id")
    val clientScanId: String = UUID.randomUUID().toString(),

    /** Decoded ticket code. */
    val code: String,
    val qr: String,
    /** Operator who scanned. Null when unknown. */
    val operatorId: Long? = null,
    @ColumnInfo(name = "scanned_at")
    val scannedAtMs: Long,

    /** Whether access was granted offline at scan time. */
    val grantedOffline: Boolean,
    /** Event id; 0 when not set. */
    val eventId: Int = 0,

    @ColumnInfo(name = "sync_status")
    val syncStatus: SyncStatus = SyncStatus.PENDING,
    /** Last sync error for this row. Null when none. */
    @ColumnInfo(name = "sync_error")
    val syncError: String? = null,
)
