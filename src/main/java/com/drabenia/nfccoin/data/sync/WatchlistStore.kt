package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.crypto.Base64Compat
import com.drabenia.nfccoin.sync.Canonical
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale

/**
 * Lista firmada de UIDs bloqueados. Se guarda en disco y se consulta
 * localmente, así que funciona aunque no haya conectividad.
 *
 * Completamente offline-tolerant: si nunca se sincronizó, [isBlocked] devuelve
 * falso (no bloqueamos a nadie por error).
 *
 * Formato en disco (texto):
 *   línea 1: eventId
 *   línea 2: version
 *   línea 3: generatedAtMs
 *   línea 4: expiresAtMs
 *   línea 5: signature (Base64)
 *   líneas restantes: un UID por línea.
 */
class WatchlistStore(
    private val file: File,
    private val serverPublicKeyBase64: () -> String?,
) {

    data class Snapshot(
        val uids: Set<String>,
        val version: Long,
        val generatedAtMs: Long,
        val expiresAtMs: Long,
        /** Evento al que pertenece. Si el backend pasa a otro, no se compara la versión con la anterior. */
        val eventId: Int = 0,
    ) {
        /**
         * Stale only strictly after expiresAtMs. EMPTY has expiresAtMs 0, so it counts as stale
         * for any positive time.
         */
        fun isStale(nowMs: Long) = nowMs > expiresAtMs

        companion object {
            val EMPTY = Snapshot(emptySet(), 0L, 0L, 0L)
        }
    }

    @Volatile private var cached: Snapshot? = null

    fun current(): Snapshot {
        return cached ?: load().also { cached = it }
    }

    /**
     * Stored UIDs are always uppercased, so lookup ignores hex case: "0a1b" matches "0A1B".
     */
    fun isBlocked(uidHex: String): Boolean =
        current().uids.contains(uidHex.uppercase(Locale.ROOT))

    /**
     * Verifica la firma y, si es válida y no es más vieja que la guardada del
     * mismo evento, persiste. Devuelve true si se aceptó la lista.
     */
    fun store(payload: WatchlistPayload): Boolean {
        // The signature is checked first, so an unsigned or tampered list never reaches disk or
        // the cache.
        if (!verify(payload)) return false
        val current = current()
        // Only an older version of the same event is rejected, and an equal version is accepted.
        // Stored event 3 v10 rejects event 3 v9 but accepts event 4 v1.
        if (payload.eventId == current.eventId && payload.version < current.version) {
            return false
        }

        // Line order must match the indices load() reads: 0 eventId, 1–3 numbers, 4 signature, 5+
        // UIDs.
        val sb = StringBuilder()
        sb.appendLine(payload.eventId)
        sb.appendLine(payload.version)
        sb.appendLine(payload.generatedAtMs)
        sb.appendLine(payload.expiresAtMs)
        sb.appendLine(payload.signature)
        payload.uids.forEach { sb.appendLine(it) }

        file.parentFile?.mkdirs()
        // If the write throws, the cache keeps the previous snapshot and the exception propagates.
        file.writeText(sb.toString())

        cached = Snapshot(payload.uids.map { it.uppercase(Locale.ROOT) }.toSet(), payload.version, payload.generatedAtMs, payload.expiresAtMs, payload.eventId)
        return true
    }

    private fun verify(payload: WatchlistPayload): Boolean {
        // With no key, no list is ever accepted.
        val pub = serverPublicKeyBase64() ?: return false
        return try {
            val pubKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64Compat.decode(pub)))
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(pubKey)
            sig.update(Canonical.watchlist(payload.eventId, payload.version, payload.generatedAtMs, payload.expiresAtMs, payload.uids))
            sig.verify(Base64Compat.decode(payload.signature))
        } catch (_: Exception) {
            false
        }
    }

    private fun load(): Snapshot {
        if (!file.exists()) return Snapshot.EMPTY
        return try {
            val lines = file.readLines()
            // A header shorter than five lines yields EMPTY, so nobody is blocked.
            if (lines.size < 5) return Snapshot.EMPTY
            Snapshot(
                version = lines[1].toLong(),
                generatedAtMs = lines[2].toLong(),
                expiresAtMs = lines[3].toLong(),
                uids = lines.drop(5).filter { it.isNotBlank() }.map { it.uppercase(Locale.ROOT) }.toSet(),
                eventId = lines[0].toIntOrNull() ?: 0,
            )
        } catch (_: Exception) {
            Snapshot.EMPTY
        }
    }
}
