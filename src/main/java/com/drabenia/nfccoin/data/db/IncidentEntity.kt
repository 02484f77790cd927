package com.drabenia.nfccoin.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "incidents")
data class IncidentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val incidentId: String = UUID.randomUUID().toString(),
    val type: IncidentType,
    val uid: String,
    val detail: String,
    val timestamp: Long,
    val terminalId: String = "",
    val companyId: Long = 0,
    val eventId: Int = 0,
    val degraded: Boolean = false,
    val syncStatus: SyncStatus = SyncStatus.PENDING,
    val syncError: String? = null
)
