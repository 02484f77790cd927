package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.data.AppSettings
import com.drabenia.nfccoin.nfc.NfcLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Elige el endpoint activo:
 * - el recinto responde -> manda él;
 * - si no hay recinto configurado (`tieneRecinto` falso) y la nube responde -> la nube;
 * - en cualquier otro caso -> ninguno.
 */
fun chooseActive(
    local: HealthStatus,
    cloud: HealthStatus,
    tieneRecinto: Boolean,
): ActiveEndpoint = when {
    // The venue is checked first, so it wins whenever both endpoints report OK.
    local == HealthStatus.OK -> ActiveEndpoint.EVENT
    // A configured venue that is down gives NONE even when the cloud is healthy; the cloud is only
    // a fallback when no venue URL is set.
    !tieneRecinto && cloud == HealthStatus.OK -> ActiveEndpoint.CLOUD
    else -> ActiveEndpoint.NONE
}

/**
 * Monitor de salud + selección del endpoint activo. Sondea el recinto
 * (Event Server) y la Cloud y publica el [InfrastructureState] resultante.
 */
class EndpointRouter(
    private val settings: AppSettings,
    private val clients: ApiClientCache,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private val _state = MutableStateFlow(InfrastructureState())
    val state: StateFlow<InfrastructureState> = _state.asStateFlow()

    /** Cliente de la API activa, o null si ninguno está disponible. */
    fun activeClient(): CoinApiClient? = when (_state.value.active) {
        ActiveEndpoint.EVENT -> clients.forUrl(settings.eventServerUrl)
        ActiveEndpoint.CLOUD -> clients.forUrl(settings.cloudUrl)
        ActiveEndpoint.NONE -> null
    }

    /**
     * Sondea salud de recinto y nube y vuelve a elegir el endpoint activo.
     * [force] ignora el caché (de [MIN_PROBE_INTERVAL_MS]) y fuerza un sondeo real.
     */
    suspend fun probe(force: Boolean = false): InfrastructureState = withContext(Dispatchers.IO) {
        val previous = _state.value
        // Caché de sondeo: mientras no se fuerce, una lectura reciente
        // (< [MIN_PROBE_INTERVAL_MS]) se reutiliza.
        if (!force && nowMs() - previous.lastCheckedAtMs < MIN_PROBE_INTERVAL_MS) {
            return@withContext previous
        }
        val eventUrl = settings.eventServerUrl
        val cloudUrl = settings.cloudUrl
        val local = probeOne(eventUrl)
        // Con el recinto vivo y sin `force` no se vuelve a sondear la nube:
        // sigue valiendo su última lectura.
        val cloud = when {
            cloudUrl.isEmpty() -> HealthStatus.UNKNOWN
            local == HealthStatus.OK && !force -> previous.cloud
            else -> probeOne(cloudUrl)
        }
        // The venue counts as configured from its URL alone, so an unreachable venue still blocks
        // falling back to the cloud.
        val active = chooseActive(local, cloud, tieneRecinto = eventUrl.isNotEmpty())
        if (active != previous.active) {
            NfcLog.i("Endpoint activo: ${previous.active} -> $active")
        }
        // The timestamp is taken after both probes finish, so the cache window starts when probing
        // ends, not when it started.
        val next = previous.copy(
            local = local,
            cloud = cloud,
            active = active,
            degradedAllowed = settings.allowDegradedPayments,
            degradedTopupsAllowed = settings.allowDegradedTopups,
            enrolled = settings.apiToken != null && eventUrl.isNotEmpty(),
            lastCheckedAtMs = nowMs(),
        )
        _state.value = next
        next
    }

    /**
     * Marca como caído el endpoint activo y pone `lastCheckedAtMs = 0` para que
     * el siguiente sondeo no use el caché.
     */
    fun reportFailure() {
        _state.value = when (_state.value.active) {
            ActiveEndpoint.EVENT -> _state.value.copy(local = HealthStatus.OFFLINE, lastCheckedAtMs = 0L)
            ActiveEndpoint.CLOUD -> _state.value.copy(cloud = HealthStatus.OFFLINE, lastCheckedAtMs = 0L)
            // With no active endpoint the state, timestamp included, is left as is, so the cache
            // still applies.
            ActiveEndpoint.NONE -> _state.value
        }
    }

    /** Refleja al estado los permisos locales sin tocar la red. */
    fun applyPolicy(degradedAllowed: Boolean, degradedTopupsAllowed: Boolean) {
        _state.value = _state.value.copy(
            degradedAllowed = degradedAllowed,
            degradedTopupsAllowed = degradedTopupsAllowed,
        )
    }

    /** Vuelve al estado inicial sin hacer ninguna petición. */
    fun reset() {
        _state.value = InfrastructureState()
    }

    private fun probeOne(url: String): HealthStatus {
        if (url.isEmpty()) return HealthStatus.UNKNOWN
        // A URL with no client yields UNKNOWN rather than OFFLINE; either way chooseActive does
        // not treat it as OK.
        val client = clients.forUrl(url) ?: return HealthStatus.UNKNOWN
        return if (client.health()) HealthStatus.OK else HealthStatus.OFFLINE
    }

    private companion object {
        /** Separación mínima entre sondeos reales no forzados. */
        const val MIN_PROBE_INTERVAL_MS = 20_000L
    }
}
