/*
 * Keeps the server-signed cash desk registry in memory and in a line-based file. The first call to
 * current() reads the file once and caches the result, and later reads come from that cache.
 * store() checks the ECDSA signature over the canonical bytes and rejects versions older than the
 * current one. It then writes the file and replaces the cache. markClosed only changes the cached
 * copy, and forget resets the cache to EMPTY and deletes the file.
 */
package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.crypto.Base64Compat
import com.drabenia.nfccoin.sync.Canonical
import com.drabenia.nfccoin.sync.Canonical.CashDeskLine
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Registro di cassa: snapshot firmato dal server, salvato su file come testo a righe
 * (versione, numero di casse, poi quattro righe per cassa).
 */
class CashDeskStore(
    private val file: File,
    private val serverPublicKeyBase64: () -> String?,
) {
    data class Snapshot(val desks: List<CashDeskLine>, val version: Long) {
        companion object { val EMPTY = Snapshot(emptyList(), 0) }
    }

    @Volatile private var cached: Snapshot? = null

    /**
     * After forget() the cache is EMPTY rather than null, so the file is not read again.
     */
    fun current(): Snapshot = cached ?: load().also { cached = it }

    fun hasDesks(): Boolean = current().desks.isNotEmpty()

    fun byId(id: Long): CashDeskLine? = current().desks.firstOrNull { it.id == id }

    /** Un QR di cassa è valido solo se corrisponde a una cassa del registro firmato. */
    fun match(cashDeskId: Long, token: String): CashDeskLine? {
        val desk = byId(cashDeskId) ?: return null
        // The token must match exactly. Closed desks are still returned, so callers must check the
        // closed flag themselves.
        return if (desk.qrToken == token) desk else null
    }

    fun markClosed(id: Long) {
        val snap = current()
        // Only the cache changes and the file keeps the old flag. The next successful store()
        // replaces this change.
        cached = snap.copy(desks = snap.desks.map { if (it.id == id) it.copy(closed = true) else it })
    }

    fun forget() {
        cached = Snapshot.EMPTY
        runCatching { file.delete() }
    }

    /** Verifica la firma ECDSA e salva lo snapshot se non è più vecchio di quello attuale. */
    fun store(payload: CashDeskListPayload): Boolean {
        if (!verify(payload)) return false
        // An equal version is accepted and rewritten. For example, with current version 5, a
        // payload with version 5 is stored and version 4 is rejected. An empty registry has
        // version 0, so any signed payload passes.
        if (payload.version < current().version) return false
        // Example: version 7 with one open desk (id 3) writes the lines "7", "1", "3", name,
        // token, "0".
        buildString {
            appendLine(payload.version)
            appendLine(payload.desks.size)
            payload.desks.forEach {
                appendLine(it.id)
                appendLine(it.name)
                appendLine(it.qrToken)
                appendLine(if (it.closed) "1" else "0")
            }
        }.let {
            file.parentFile?.mkdirs()
            file.writeText(it)
        }
        // The cache is updated only after writeText returns. If the write throws, the cache keeps
        // the old snapshot.
        cached = Snapshot(payload.desks, payload.version)
        return true
    }

    private fun verify(payload: CashDeskListPayload): Boolean {
        // With no server key, every payload is rejected.
        val keyB64 = serverPublicKeyBase64() ?: return false
        return try {
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64Compat.decode(keyB64)))
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(key)
                update(
                    Canonical.cashDesks(
                        payload.eventId, payload.version, payload.generatedAtMs,
                        payload.expiresAtMs, payload.desks,
                    )
                )
            }
            sig.verify(Base64Compat.decode(payload.signature))
        } catch (_: Exception) {
            false
        }
    }

    private fun load(): Snapshot {
        if (!file.exists()) return Snapshot.EMPTY
        return try {
            val lines = file.readLines()
            val version = lines[0].toLong()
            val count = lines[1].toInt()
            val desks = (0 until count).map { i ->
                val base = 2 + i * 4
                CashDeskLine(
                    id = lines[base].toLong(),
                    name = lines[base + 1],
                    qrToken = lines[base + 2],
                    closed = lines[base + 3] == "1",
                )
            }
            Snapshot(desks, version)
        } catch (_: Exception) {
            Snapshot.EMPTY
        }
    }
}
