package com.drabenia.nfccoin.nfc

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.NfcA
import com.drabenia.nfccoin.core.CoinException
import com.drabenia.nfccoin.core.constantTimeEquals
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [CoinTag] respaldado por un tag NTAG213 real abierto como [NfcA].
 *
 * Las operaciones de E/S con el tag se ejecutan en el [dispatcher] indicado
 * (por defecto [Dispatchers.IO]), de modo que las lecturas/escrituras
 * bloqueantes nunca ocurren en el hilo principal.
 *
 * Los comandos de bytes se construyen a través de [Ntag213Commands].
 */
class Ntag213CoinTag private constructor(
    private val nfcA: NfcA,
    private val dispatcher: CoroutineDispatcher,
) : CoinTag {

    override val technologyName: String = "NfcA (ISO/IEC 14443-3A, Type 2 Tag)"

    /** Tamaño máximo (bytes) admitido por `transceive` en este tag. */
    override val maxTransceiveLength: Int get() = nfcA.maxTransceiveLength

    /** Byte SAK del chip ISO 14443-3A. */
    val sak: Short get() = nfcA.sak

    /** Identificador ATQA del chip (2 bytes). */
    val atqa: ByteArray get() = nfcA.atqa

    override suspend fun getUid(): ByteArray = nfcA.tag.id.copyOf()

    private var cachedVersion: ByteArray? = null
    private var versionQueried = false

    override suspend fun getVersion(): ByteArray? {
        // A failed query is cached too, so GET_VERSION is sent at most once per instance. Callers
        // get copies and cannot change the cache.
        if (versionQueried) return cachedVersion?.copyOf()
        versionQueried = true
        cachedVersion = try {
            val raw = transceive(Ntag213Commands.getVersion())
            // Keep only the first 8 bytes; a shorter answer counts as unsupported.
            if (raw.size >= Ntag213Commands.VERSION_RESPONSE_SIZE) raw.copyOfRange(0, Ntag213Commands.VERSION_RESPONSE_SIZE) else null
        } catch (error: IOException) {
            NfcLog.d("GET_VERSION no soportado o fallido: ${error.message}")
            // After a failed command, reopen the channel so later commands still reach the tag.
            reconnectQuietly()
            null
        }
        return cachedVersion?.copyOf()
    }

    override suspend fun authenticate(password: ByteArray): Boolean =
        runPwdAuth(password) != null

    override suspend fun authenticate(password: ByteArray, expectedPack: ByteArray): Boolean {
        val pack = runPwdAuth(password) ?: return false
        // Constant-time comparison, so the time taken does not depend on how many PACK bytes
        // match.
        val matches = constantTimeEquals(pack, expectedPack)
        if (!matches) {
            NfcLog.w("PACK devuelto por el tag no coincide con el esperado")
        }
        return matches
    }

    /**
     * Emite PWD_AUTH y devuelve el PACK recibido, o `null` si el tag rechaza
     * la autenticación.
     */
    private suspend fun runPwdAuth(password: ByteArray): ByteArray? {
        require(password.size == Ntag213Commands.PWD_SIZE) { "PWD debe tener 4 bytes" }
        return try {
            val response = transceive(Ntag213Commands.pwdAuth(password))
            // A reply of under 2 bytes cannot hold a PACK and is treated as a rejection.
            if (response.size < Ntag213Commands.PACK_SIZE) {
                NfcLog.w("Respuesta PWD_AUTH demasiado corta (${response.size} bytes)")
                return null
            }
            Ntag213Commands.parsePwdAuthResponse(response)
        } catch (e: TagLostException) {
            // Clave incorrecta: el chip se desconecta y se reinicia.
            if (!reconnectQuietly()) {
                throw CoinException.TagRemovedDuringWrite("Moneda retirada durante PWD_AUTH", e)
            }
            NfcLog.d("PWD_AUTH rechazado por el tag (el chip se fue a IDLE y ha vuelto)")
            null
        } catch (e: IOException) {
            // Rechazo del tag: se restablece la conexión antes de seguir.
            NfcLog.d("PWD_AUTH rechazado por el tag")
            reconnectQuietly()
            null
        }
    }

    override suspend fun probeUidWritable(): Boolean? = withContext(dispatcher) {
        try {
            // Reescribe la página 0 con su contenido actual: un ACK indica que el UID es escribible.
            val block0 = readFourPages(0)
            val uidBytes = block0.copyOfRange(0, 4)
            Ntag213Commands.isAck(transceive(Ntag213Commands.write(0, uidBytes)))
        } catch (e: IOException) {
            // A rejected write reports the UID as not writable; any other error gives null.
            reconnectQuietly()
            false
        } catch (e: Exception) {
            // Resultado indeterminado.
            null
        }
    }

    override suspend fun readPage(page: Int): ByteArray =
        readFourPages(page).copyOfRange(0, 4)

    override suspend fun readPages(firstPage: Int, pageCount: Int): ByteArray {
        require(pageCount > 0) { "pageCount must be positive" }
        val data = ByteArray(pageCount * 4)
        var copied = 0
        var page = firstPage
        while (copied < data.size) {
            // Cada READ devuelve 4 páginas (16 bytes).
            val raw = readFourPages(page)
            // Reads near the end return fewer than 16 bytes, so copy only what arrived. For
            // example, firstPage 40 with pageCount 5 copies 16 bytes, then 4 bytes from page 44.
            val n = minOf(raw.size, data.size - copied)
            raw.copyInto(data, copied, 0, n)
            copied += n
            page += Ntag213Commands.READ_PAGE_COUNT
        }
        return data
    }

    /**
     * Un comando READ entrega 16 bytes (4 páginas) a partir de [page], con la
     * dirección de inicio limitada a la página 41 para las direcciones altas.
     */
    private suspend fun readFourPages(page: Int): ByteArray {
        // Clamp so the four pages read never run past page 44. For example, page 43 reads from 41
        // and then skips 8 bytes, returning only the 8 bytes of pages 43 and 44.
        val start = minOf(page, 41)
        val parsed = try {
            Ntag213Commands.parseReadResponse(transceive(Ntag213Commands.read(start)))
        } catch (e: TagLostException) {
            throw CoinException.TagRemovedDuringWrite("Moneda retirada durante la lectura", e)
        } catch (e: IOException) {
            throw CoinException.TagCommunication("Error leyendo la pagina 0x%02X".format(page), e)
        }
        // Alinear al inicio de la página solicitada (las direcciones pueden ajustarse hacia atrás).
        val skip = (page - start) * 4
        return if (skip == 0) parsed else parsed.copyOfRange(skip, parsed.size)
    }

    override suspend fun writePage(page: Int, data: ByteArray) {
        // The page check runs before the size check, so protected pages are refused whatever the
        // data.
        require(page !in Ntag213Config.FORBIDDEN_PAGES) {
            "Escritura prohibida en la pagina 0x%02X (lock bytes / CC)".format(page)
        }
        require(data.size == 4) { "WRITE necesita exactamente 4 bytes" }

        val response = try {
            transceive(Ntag213Commands.write(page, data))
        } catch (e: TagLostException) {
            throw CoinException.TagRemovedDuringWrite("Moneda retirada al escribir la pagina 0x%02X".format(page), e)
        } catch (e: IOException) {
            throw CoinException.TagCommunication("El tag rechazo la escritura en la pagina 0x%02X".format(page), e)
        }
        // Any reply other than ACK counts as a failed write.
        if (!Ntag213Commands.isAck(response)) {
            throw CoinException.TagCommunication("WRITE sin ACK en la pagina 0x%02X".format(page))
        }
    }

    override suspend fun isPresent(): Boolean = withContext(dispatcher) {
        // Unlike transceive, this never reconnects, so a closed channel reads as absent.
        if (!nfcA.isConnected) return@withContext false
        try {
            nfcA.transceive(Ntag213Commands.read(0))
            true
        } catch (e: IOException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    override suspend fun close() {
        // Errors from close are ignored, so calling it again is harmless.
        withContext(dispatcher) { runCatching { nfcA.close() } }
    }

    private suspend fun transceive(command: ByteArray): ByteArray = withContext(dispatcher) {
        // Reconnect lazily in case an earlier reconnectQuietly left the channel closed.
        if (!nfcA.isConnected) {
            nfcA.connect()
        }
        nfcA.transceive(command)
    }

    /** Cierra/reconecta el canal NFC-A y valida la comunicación. */
    private suspend fun reconnectQuietly(): Boolean = withContext(dispatcher) {
        runCatching {
            nfcA.close()
            nfcA.connect()
            // A READ of page 0 confirms the new connection actually works.
            nfcA.transceive(Ntag213Commands.read(0))
        }.isSuccess
    }

    companion object {

        /**
         * Conecta un [NfcA] sobre el tag y construye el wrapper, ejecutando el
         * connect en el dispatcher indicado.
         *
         * @throws CoinException.TagCommunication si la conexión con el tag falla.
         * @throws CoinException.InvalidTag si el tag no soporta NFC-A.
         */
        suspend fun connect(
            tag: Tag,
            dispatcher: CoroutineDispatcher = Dispatchers.IO,
        ): Ntag213CoinTag = withContext(dispatcher) {
            // A null here means the tag does not offer NFC-A.
            val nfcA = NfcA.get(tag)
                ?: throw CoinException.InvalidTag("El tag no soporta NFC-A")
            try {
                nfcA.connect()
            } catch (e: IOException) {
                throw CoinException.TagCommunication("No se pudo conectar con el tag", e)
            }
            Ntag213CoinTag(nfcA, dispatcher)
        }
    }
}
