package com.drabenia.nfccoin

import com.drabenia.nfccoin.data.db.AppDatabase
import com.drabenia.nfccoin.di.ServiceLocator

/** The container and the database are process singletons, kept from an earlier test's app. */
fun dropSingletons() {
    runCatching { ServiceLocator.get().database.close() }
    for ((owner, field) in listOf(ServiceLocator::class.java to "container", AppDatabase::class.java to "instance")) {
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
