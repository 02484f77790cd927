package com.drabenia.nfccoin.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * The local database. Its implementation, AppDatabase_Impl, and the DAO implementations are
 * written by hand in Room's generated style; no annotation processor runs.
 */
@Database(
    entities = [
        TransactionEntity::class, IncidentEntity::class, ProductEntity::class,
        ShiftClosureEntity::class, ScannedTicketEntity::class, PendingDirectSaleEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun transactionDao(): TransactionDao
    abstract fun incidentDao(): IncidentDao
    abstract fun productDao(): ProductDao
    abstract fun shiftClosureDao(): ShiftClosureDao
    abstract fun scannedTicketDao(): ScannedTicketDao
    abstract fun pendingDirectSaleDao(): PendingDirectSaleDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** The one instance of the process, opened on first use. */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "nfccoin.db")
                .build().also { instance = it }
        }
    }
}
