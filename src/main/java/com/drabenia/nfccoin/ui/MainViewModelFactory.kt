/*
 * Builds a MainViewModel from the container returned by ServiceLocator.get(), passing its
 * repositories, stores and DAO directly. API clients, printer connections, the terminal public key
 * and sync requests are passed as lambdas instead, so that work happens only when the view model
 * calls them.
 */
package com.drabenia.nfccoin.ui

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.drabenia.nfccoin.data.sync.EventServerDiscovery
import com.drabenia.nfccoin.data.sync.SyncWorker
import com.drabenia.nfccoin.di.ServiceLocator
import com.drabenia.nfccoin.nfc.SimulatedCoinBank
import com.drabenia.nfccoin.print.PrinterConnections

/** Factory de dependencias para [MainViewModel]. */
class MainViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    /**
     * The unchecked cast below holds because the require check has already confirmed that a
     * MainViewModel is an instance of T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This passes only when T is MainViewModel itself or one of its supertypes, such as
        // ViewModel. Any other class fails with an IllegalArgumentException that names the class.
        require(modelClass.isAssignableFrom(MainViewModel::class.java)) { "Factory desconocida para ${modelClass.name}" }
        // companyId and eventId are read from this container once, at creation, and passed as
        // plain values. Later changes to them do not reach an existing view model.
        val c = ServiceLocator.get()
        val app = context.applicationContext
        // The client and sync lambdas read the locator on every call, not once here. The closures
        // take app, the applicationContext, so they do not hold the passed context.
        return MainViewModel(
            coinRepository = c.coinRepository,
            transactionRepository = c.transactionRepository,
            productRepository = c.productRepository,
            settings = c.settings,
            companyId = c.masterKeyProvider.companyId,
            eventId = c.masterKeyProvider.eventId,
            apiClient = { c.apiClient },
            apiClientForUrl = { c.apiClientFor(it) },
            provisioningStore = c.provisioningStore,
            watchlistStore = c.watchlistStore,
            ticketSnapshotStore = c.ticketSnapshotStore,
            accessConfigStore = c.accessConfigStore,
            validatedTicketDao = c.scannedTicketDao,
            operatorStore = c.operatorStore,
            cashDeskStore = c.cashDeskStore,
            shiftRepository = c.shiftRepository,
            catalogStore = c.productCatalogStore,
            pendingSaleDao = c.database.pendingDirectSaleDao(),
            printerFactory = { cb ->
                PrinterConnections.fromSettings(app, c.settings, cb)
            },
            terminalPublicKeyProvider = { c.terminalIdentity.publicKeyBase64() },
            requestSync = { SyncWorker.syncNow(app) },
            syncTrigger = c.syncTicks,
            endpointRouter = c.endpointRouter,
            eventServerDiscovery = EventServerDiscovery(context.applicationContext),
            externalScope = null,
            simulatedCoinBank = SimulatedCoinBank(context.applicationContext),
        ) as T
    }
}
