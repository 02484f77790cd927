package com.drabenia.nfccoin.data.db

import androidx.room.TypeConverter

/**
 * Enums are stored by name. A stored text that names no constant fails the read, so every status
 * written by the DAO SQL must be a [SyncStatus] name.
 */
class Converters {
    @TypeConverter
    fun fromSyncStatus(status: SyncStatus): String = status.name

    @TypeConverter
    fun toSyncStatus(value: String): SyncStatus = SyncStatus.valueOf(value)

    @TypeConverter
    fun fromTransactionType(type: TransactionType): String = type.name

    @TypeConverter
    fun toTransactionType(value: String): TransactionType = TransactionType.valueOf(value)

    @TypeConverter
    fun fromPaymentMethod(method: PaymentMethod?): String? = method?.name

    @TypeConverter
    fun toPaymentMethod(value: String?): PaymentMethod? = value?.let { PaymentMethod.valueOf(it) }

    @TypeConverter
    fun fromIncidentType(type: IncidentType): String = type.name

    @TypeConverter
    fun toIncidentType(value: String): IncidentType = IncidentType.valueOf(value)

    @TypeConverter
    fun fromProductKind(kind: ProductKind): String = kind.name

    @TypeConverter
    fun toProductKind(value: String): ProductKind = ProductKind.valueOf(value)
}
