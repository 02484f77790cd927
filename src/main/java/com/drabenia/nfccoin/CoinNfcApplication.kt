package com.drabenia.nfccoin

import android.app.Application
import androidx.work.Configuration

import com.drabenia.nfccoin.data.sync.SyncWorker
import com.drabenia.nfccoin.di.ServiceLocator

/**
 * Application-level singleton registry holder + WorkManager bootstrap.
 */
class CoinNfcApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // Must run before ServiceLocator.get() below, which reads the container this sets up.
        ServiceLocator.init(this)
        SyncWorker.schedulePeriodic(this)

        // Re-derive every role-gated flag from the provisioning store once
        // the device is enrolled.
        val container = ServiceLocator.get()
        // When not enrolled, the settings keep whatever role and degraded flags they already hold.
        if (container.provisioningStore.isEnrolled()) {
            container.settings.role = container.provisioningStore.verifyStoredRole()
            container.settings.allowDegradedPayments =
                container.provisioningStore.verifyDegradedPolicy()
            container.settings.allowDegradedTopups =
                container.provisioningStore.verifyDegradedTopupPolicy()
        }
    }

    /**
     * WorkManager's default set-up. Where the manifest's InitializationProvider runs (on a device)
     * it has initialised WorkManager before onCreate and this is not read; a host that does not run
     * content providers (Robolectric) initialises WorkManager from it on first use.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
