package com.drabenia.nfccoin.data.sync

data class InfrastructureState(
    val local: HealthStatus = HealthStatus.UNKNOWN,
    val cloud: HealthStatus = HealthStatus.UNKNOWN,
    val active: ActiveEndpoint = ActiveEndpoint.NONE,
    val degradedAllowed: Boolean = false,
    val degradedTopupsAllowed: Boolean = false,
    val enrolled: Boolean = false,
    val lastCheckedAtMs: Long = 0L
) {
    /**
     * Depends only on local health. Cloud and active are ignored, so a state can be normal and
     * degraded at the same time.
     */
    val isNormal: Boolean
        get() = local == HealthStatus.OK

    /**
     * Enrolada y sin ningún endpoint activo = degradado.
     */
    val isDegraded: Boolean
        get() = enrolled && active == ActiveEndpoint.NONE

    /** Contingencia granular: ¿la operación de venta queda bloqueada? */
    val salesBlocked: Boolean
        get() = isDegraded && !degradedAllowed

}
