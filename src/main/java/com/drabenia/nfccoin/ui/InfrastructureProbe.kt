/*
 * Each call copies the two degraded-mode settings from the model into the router's policy, then
 * starts a probe whose force flag was fixed when the object was built.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.EndpointRouter

/**
 * Runs an infrastructure probe, applying the desk-degraded policy first.
 */
internal class InfrastructureProbe(
    private val router: EndpointRouter,
    private val model: MainViewModel,
    private val force: Boolean,
) {
    suspend operator fun invoke() {
        router.applyPolicy(
            degradedAllowed = model.settings.allowDegradedPayments,
            degradedTopupsAllowed = model.settings.allowDegradedTopups,
        )
        router.probe(force = force)
    }
}
