package com.drabenia.nfccoin.di

import android.content.Context

import com.drabenia.nfccoin.core.CoinConfig
import com.drabenia.nfccoin.core.CoinLayout
import com.drabenia.nfccoin.core.TerminalRole
import com.drabenia.nfccoin.crypto.CoinKeyDerivation
import com.drabenia.nfccoin.crypto.KeystoreMasterKeyProvider
import com.drabenia.nfccoin.crypto.KeystoreTerminalIdentity
import com.drabenia.nfccoin.crypto.MasterKeyProvider
import com.drabenia.nfccoin.crypto.SlotCipher
import com.drabenia.nfccoin.crypto.TerminalIdentity
import com.drabenia.nfccoin.data.AppSettings
import com.drabenia.nfccoin.data.CoinRepository
import com.drabenia.nfccoin.data.ProductRepository
import com.drabenia.nfccoin.data.ShiftRepository
import com.drabenia.nfccoin.data.TransactionRepository
import com.drabenia.nfccoin.data.db.AppDatabase
import com.drabenia.nfccoin.data.sync.AccessConfigStore
import com.drabenia.nfccoin.data.sync.ApiClientCache
import com.drabenia.nfccoin.data.sync.CashDeskStore
import com.drabenia.nfccoin.data.sync.CoinApiClient
import com.drabenia.nfccoin.data.sync.EndpointRouter
import com.drabenia.nfccoin.data.sync.HttpTransactionSynchronizer
import com.drabenia.nfccoin.data.sync.NoOpTransactionSynchronizer
import com.drabenia.nfccoin.data.sync.OperatorStore
import com.drabenia.nfccoin.data.sync.ProductCatalogStore
import com.drabenia.nfccoin.data.sync.ProvisioningPayload
import com.drabenia.nfccoin.data.sync.ProvisioningStore
import com.drabenia.nfccoin.data.sync.SaleAuthorizer
import com.drabenia.nfccoin.data.sync.TicketSnapshotStore
import com.drabenia.nfccoin.data.sync.TransactionSynchronizer
import com.drabenia.nfccoin.data.sync.WatchlistStore
import com.drabenia.nfccoin.domain.CoinDiagnostics
import com.drabenia.nfccoin.domain.CoinService

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.OkHttpClient

/**
 * Locator de dependencias de la app.
 *
 * Se inicializa una vez desde Application.onCreate(). [init] valida el cableado de slots
 * ([CoinLayout.validate]) antes de crear el [Container].
 */
object ServiceLocator {
    /**
     * Volatile so a container published by one thread is seen fully built by threads that read it
     * outside the lock.
     */
    @Volatile
    private var container: Container? = null

    /**
     * Double-checked locking, so only the first call builds the container and later calls skip the
     * lock. If CoinLayout.validate() throws, container stays null and a later init() tries again.
     */
    fun init(context: Context) {
        if (container == null) {
            synchronized(this) {
                if (container == null) {
                    CoinLayout.validate()
                    // Uses the application context so the container, which lives as long as the
                    // process, holds no Activity.
                    container = Container(context.applicationContext)
                }
            }
        }
    }

    /**
     * Throws IllegalStateException if called before init().
     */
    fun get(): Container = checkNotNull(container) {
        "ServiceLocator no inicializado: llama a init() desde Application.onCreate()"
    }

    class Container(context: Context) {
        val config = CoinConfig()

        val keystoreMasterKeyProvider = KeystoreMasterKeyProvider(context)
        /**
         * The same instance is exposed as both types, so provisioningStore changes the provider
         * that keyDerivation and the company and event id lambdas read.
         */
        val masterKeyProvider: MasterKeyProvider = keystoreMasterKeyProvider
        /** Identidad de ESTE terminal; firma cada venta y cada cierre de turno. */
        val terminalIdentity: TerminalIdentity = KeystoreTerminalIdentity()
        val keyDerivation = CoinKeyDerivation(masterKeyProvider)
        val slotCipher = SlotCipher()

        /** Ajustes persistidos del stand (terminalId, evento, endpoints centrales). */
        val settings = AppSettings(context)

        /**
         * preWriteGuard and testCoinsUntilMs read coinRepository and accessConfigStore, which
         * are declared further down. The lambdas read them only when called, so coinService must
         * not invoke them while Container is still being built.
         */
        val coinService: CoinService = CoinService(
            keyDerivation = keyDerivation,
            slotCipher = slotCipher,
            config = config,
            // Guarda anti-clon que corre antes de cada escritura en la moneda.
            preWriteGuard = { uidHex, counter, balanceCents -> coinRepository.guardBeforeWrite(uidHex, counter, balanceCents) },
            eventName = { settings.eventName },
            testCoinsUntilMs = { accessConfigStore.current().testCoinsUntilMs },
        )

        val diagnostics = CoinDiagnostics(keyDerivation, slotCipher, false, eventName = { settings.eventName })

        val database: AppDatabase = AppDatabase.get(context)

        val transactionRepository = TransactionRepository(
            dao = database.transactionDao(),
            incidentDao = database.incidentDao(),
            config = config,
            terminalId = { settings.terminalId },
            companyId = { masterKeyProvider.companyId },
            // Operador activo (id, nombre); null si no hay operador.
            currentOperator = { settings.operatorId?.let { it to (settings.operatorName ?: "") } },
            // Firma con la identidad de este terminal.
            signer = { data -> terminalIdentity.sign(data) },
        )

        val productRepository = ProductRepository(
            dao = database.productDao(),
            hasSeeded = { kind -> settings.hasSeededProducts(kind.name) },
            markSeeded = { kind -> settings.markProductsSeeded(kind.name) },
            unmarkSeeded = { kind -> settings.forgetProductsSeeded(kind.name) },
        )

        /** Cierres de turno, firmados con la identidad del terminal. */
        val shiftRepository = ShiftRepository(
            dao = database.shiftClosureDao(),
            terminalId = { settings.terminalId },
            companyId = { masterKeyProvider.companyId },
            eventId = { masterKeyProvider.eventId },
            signer = { data -> terminalIdentity.sign(data) },
        )

        /** Hora (ms) de la ultima notificacion del sincronizador. */
        val syncTicks = MutableStateFlow(0L)

        val productCatalogStore = ProductCatalogStore(
            dao = database.productDao(),
            serverPublicKeyBase64 = { settings.serverPublicKey },
            storedVersion = { settings.productCatalogVersion },
            saveVersion = { version -> settings.productCatalogVersion = version },
        )

        /**
         * These file names key the persisted data, so changing one leaves the old file unread and
         * the store starts empty.
         */
        val operatorStore = OperatorStore(
            file = File(context.filesDir, "coin_operators_v1.txt"),
            serverPublicKeyBase64 = { settings.serverPublicKey },
        )

        val cashDeskStore = CashDeskStore(
            file = File(context.filesDir, "coin_cash_desks_v1.txt"),
            serverPublicKeyBase64 = { settings.serverPublicKey },
        )

        val watchlistStore = WatchlistStore(
            file = File(context.filesDir, "coin_watchlist_v1.txt"),
            serverPublicKeyBase64 = { settings.serverPublicKey },
        )

        /** Snapshot de tickets, persistido en archivo y ligado a la llave publica del servidor. */
        val ticketSnapshotStore = TicketSnapshotStore(
            file = File(context.filesDir, "coin_ticket_snapshot_v1.txt"),
            serverPublicKeyBase64 = { settings.serverPublicKey },
        )

        /**
         * Configuracion de acceso del evento (p. ej. testCoinsUntilMs), persistida en archivo y
         * ligada a la llave publica del servidor.
         */
        val accessConfigStore = AccessConfigStore(
            file = File(context.filesDir, "coin_access_config_v1.json"),
            serverPublicKeyBase64 = { settings.serverPublicKey },
        )

        /** Registro local (Room) de tickets escaneados. */
        val scannedTicketDao = database.scannedTicketDao()

        /**
         * The authorizeSale and authorizeMoneyCreation lambdas use saleAuthorizer, which is
         * declared below. claimPendingRecharge and releaseAuthority return null when apiClient is
         * null.
         */
        val coinRepository = CoinRepository(
            coinService = coinService,
            transactionRepository = transactionRepository,
            diagnostics = diagnostics,
            settings = settings,
            isBlocked = { uidHex -> watchlistStore.isBlocked(uidHex) },
            authorizeSale = { authorizationId, uidHex, counter, balanceCents, type, amountCents, paymentMethod, voucherId ->
                saleAuthorizer.authorize(authorizationId, uidHex, counter, balanceCents, type, amountCents, paymentMethod, voucherId)
            },
            requireOfflineMoneyCreationAllowed = { uidHex -> saleAuthorizer.authorizeMoneyCreation(uidHex) },
            checkPendingRecharge = { uidHex -> apiClient?.claimPendingRecharge(uidHex) },
            releaseAuthority = { authorizationId, uidHex -> apiClient?.releaseAuthority(authorizationId, uidHex) },
        )

        /**
         * Lazy, because SaleAuthorizer's guard calls back into coinRepository, and coinRepository
         * calls into it. The instance is built on first use, after construction has finished.
         */
        private val saleAuthorizer: SaleAuthorizer by lazy {
            SaleAuthorizer(
                infrastructure = { endpointRouter.state.value },
                activeClient = { endpointRouter.activeClient() },
                reportFailure = { endpointRouter.reportFailure() },
                localGuard = { uidHex, counter, balanceCents -> coinRepository.localGuard(uidHex, counter, balanceCents) },
                recordIncident = { type, uidHex, detail, degraded -> transactionRepository.recordIncident(type, uidHex.orEmpty(), detail, degraded) },
            )
        }

        /** Aplica el aprovisionamiento recibido sobre [AppSettings] y el [KeystoreMasterKeyProvider]. */
        val provisioningStore = ProvisioningStore(settings, keystoreMasterKeyProvider)

        val httpClient: OkHttpClient = CoinApiClient.defaultClient()

        /** Cache de clientes HTTP por baseUrl, con el token de API de los ajustes. */
        val apiClientCache = ApiClientCache(httpClient) { settings.apiToken }

        /** Enruta al endpoint activo y registra los fallos de red. */
        val endpointRouter = EndpointRouter(settings, apiClientCache)

        /**
         * Cliente de la ruta activa o, sin ella, el de la URL del servidor del evento; null si no
         * hay ninguno.
         */
        val apiClient: CoinApiClient?
            get() = endpointRouter.activeClient() ?: apiClientCache.forUrl(settings.eventServerUrl)

        /**
         * Aprovisionamiento leido desde la URL cloud. Null si no hay cloud configurada o si coincide
         * con el servidor del evento.
         */
        private fun cloudProvisioningFallback(activeOperatorId: Long?): ProvisioningPayload? {
            val cloud = settings.cloudUrl
            // No fallback when cloud is unset or points at the event server, so the event server
            // is not queried a second time.
            if (cloud.isEmpty() || cloud == settings.eventServerUrl) return null
            return apiClientCache.forUrl(cloud)?.fetchProvisioning(activeOperatorId = activeOperatorId)
        }

        /** Cliente para una URL arbitraria, cacheado por URL. */
        fun apiClientFor(baseUrl: String): CoinApiClient? = apiClientCache.forUrl(baseUrl)

        /**
         * Sincronizador HTTP contra el cliente de [apiClient]. Sin servidor configurado devuelve
         * un no-op.
         */
        val synchronizer: TransactionSynchronizer
            get() {
                // Read once so the null check and the client handed over are the same one, since
                // apiClient can change between reads.
                val eventClient = apiClient
                return if (eventClient != null) {
                    // A new synchronizer is built on every access to synchronizer.
                    HttpTransactionSynchronizer(
                        dao = database.transactionDao(),
                        api = eventClient,
                        watchlistStore = watchlistStore,
                        ticketSnapshotStore = ticketSnapshotStore,
                        scannedTicketDao = scannedTicketDao,
                        accessConfigStore = accessConfigStore,
                        operatorStore = operatorStore,
                        cashDeskStore = cashDeskStore,
                        productCatalogStore = productCatalogStore,
                        shiftRepository = shiftRepository,

                        pendingDirectSaleDao = database.pendingDirectSaleDao(),
                        canEditCatalog = { settings.role == TerminalRole.ORGANIZADOR },
                        applyProvisioning = { payload -> provisioningStore.refresh(payload) },
                        fallbackProvisioning = ::cloudProvisioningFallback,
                        activeOperatorId = { settings.operatorId },
                        companyId = { masterKeyProvider.companyId },
                        eventId = { masterKeyProvider.eventId },
                        onRevoked = { settings.clearEnrollment() },
                        onSynced = { syncTicks.value = System.currentTimeMillis() },
                    )
                } else {
                    // With no client reachable through the router or eventServerUrl, syncing does
                    // nothing, and syncTicks is never updated.
                    NoOpTransactionSynchronizer()
                }
            }

    }
}
