package com.drabenia.nfccoin.crypto

import java.security.SecureRandom

/**
 * Proveedor de master desde memoria. NO persiste: la clave se pierde al cerrar la app.
 *
 * getMasterKey() entrega una copia; el caller es responsable de borrarla tras usarla.
 *
 * La clave viene del constructor (inyectable) para que los tests puedan usar un valor
 * conocido y reproducir las derivaciones; si no se pasa, se genera una al azar.
 */
class InMemoryMasterKeyProvider(
    private val key: ByteArray = randomKey(),
    override val companyId: Long = DEFAULT_TEST_COMPANY_ID,
    override val eventId: Int = DEFAULT_TEST_EVENT_ID,
    override val keyVersion: Int = 1
) : MasterKeyProvider {

    init {
        // A key that is not 32 bytes is rejected at construction rather than at first derivation.
        require(key.size == MASTER_KEY_SIZE_BYTES) { "Master key must be 32 bytes" }
    }

    /**
     * A copy is returned because CoinKeyDerivation zeroes what it receives; returning key itself
     * would erase the master after the first derive.
     */
    override fun getMasterKey(): ByteArray = key.copyOf()

    override fun describe(): String {
        return "InMemory (volatil, solo pruebas)"
    }

    /**
     * Unless a key is injected, each instance gets a fresh random key, so derivations differ
     * between instances and app runs.
     */
    companion object {
        /** Compañía de prueba. */
        const val DEFAULT_TEST_COMPANY_ID = 4242L

        /** Evento de prueba. */
        const val DEFAULT_TEST_EVENT_ID = 77

        /** Clave aleatoria de 32 bytes. */
        fun randomKey(): ByteArray = ByteArray(MASTER_KEY_SIZE_BYTES).also { SecureRandom().nextBytes(it) }
    }
}
