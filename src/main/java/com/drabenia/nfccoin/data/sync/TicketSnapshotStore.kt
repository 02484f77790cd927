package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.core.Hex
import com.drabenia.nfccoin.crypto.Base64Compat
import com.drabenia.nfccoin.sync.Canonical
import java.io.File
import java.io.IOException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Copia local firmada de las entradas de un evento. Se guarda con renombrado atómico y un archivo
 * de marca que indica que ya hubo una copia firmada.
 */
class TicketSnapshotStore(
    private val file: File,
    private val serverPublicKeyBase64: () -> String?,
) {

    /** Una entrada cacheada: lo mínimo para decidir y marcar adentro/afuera. */
    data class TicketRow(
        val code: String,
        val ticketTypeName: String,
        val checkedInAtMs: Long?,
        val holderName: String?,
        val inside: Boolean,
        /** Referencia del tipo de entrada; puede faltar. */
        val ticketTypeRef: String? = null,
    )

    /** Una copia local cargada: metadatos firmados + el mapa code → fila. */
    data class Snapshot(
        val eventId: Int,
        val version: Long,
        val generatedAtMs: Long,
        val reentry: Boolean,
        val rows: Map<String, TicketRow>,
    ) {
        companion object {
            val EMPTY = Snapshot(0, 0L, 0L, false, emptyMap())
        }
    }

    @Volatile private var cached: Snapshot? = null

    fun current(): Snapshot = cached ?: load().also { cached = it }

    /** Fila cacheada para un código, o null si no está en la copia local. */
    fun lookup(code: String): TicketRow? = current().rows[code]

    /** Edad de la copia local en ms respecto a [nowMs], o null si no hay copia. */
    fun ageMs(nowMs: Long): Long? = current().generatedAtMs.takeIf { it != 0L }?.let { nowMs - it }

    /** Guarda un payload del backend. Devuelve true si lo aceptó (firma válida y versión no anterior). */
    fun store(payload: TicketSnapshotPayload): Boolean {
        if (!verify(payload)) return false
        // Anti-rollback: una versión menor del MISMO evento no pisa a la vigente. Otro evento sí reemplaza.
        val cur = current()
        if (payload.eventId == cur.eventId && payload.version < cur.version) return false
        val text = buildString {
            append(STORE_MAGIC).append('\n')
            append(payload.format).append('\n')
            append(payload.signature).append('\n')
            append(payload.eventId).append('\n')
            append(payload.version).append('\n')
            append(payload.generatedAtMs).append('\n')
            append(if (payload.reentry) "1" else "0").append('\n')
            for (t in payload.tickets) append(encodeRow(t)).append('\n')
        }
        // Se escribe a disco y a la marca ANTES de publicar el caché: si algo falla, el caché
        // conserva la copia previa.
        writeAtomically(text)
        markerFile().writeText("1")
        cached = Snapshot(payload.eventId, payload.version, payload.generatedAtMs, payload.reentry, payload.tickets.associateBy { it.code })
        return true
    }


    /** Escribe al lado del archivo y renombra atómico: sin hueco del que lea una copia a medias. */
    private fun writeAtomically(text: String) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) throw IOException("No se pudo guardar la copia de entradas")
        }
    }

    private fun markerFile() = File(file.parentFile, "${file.name}.firmado")

    /** Verifica la firma del payload con la clave del servidor: false si no hay clave guardada o falla. */
    private fun verify(payload: TicketSnapshotPayload): Boolean {
        val key = serverPublicKeyBase64() ?: return false
        return try {
            val spec = X509EncodedKeySpec(Base64Compat.decode(key))
            val pub = KeyFactory.getInstance("").generatePublic(spec)
            val sig = Signature.getInstance("").apply { initVerify(pub) }
            sig.update(Canonical.ticketSnapshot(payload.eventId, payload.version, payload.generatedAtMs, payload.reentry, rowsHash(payload.tickets, payload.format), payload.format))
            sig.verify(Base64Compat.decode(payload.signature))
        } catch (_: Exception) {
            false
        }
    }

    private fun load(): Snapshot {
        if (!file.exists()) return Snapshot.EMPTY
        return try {
            val lines = file.readText().split(*charArrayOf())
            when (lines.firstOrNull()) {
                STORE_MAGIC -> loadSigned(lines, ::decodeRow)
                STORE_MAGIC_V2 -> loadSigned(lines, ::decodePlainRow)
                // Copia sin firma: sólo se acepta si nunca hubo una copia firmada.
                else -> if (markerFile().exists()) Snapshot.EMPTY else loadLegacy(lines)
            }
        } catch (_: Exception) {
            Snapshot.EMPTY
        }
    }

    /** Copia firmada (v2/v3): cabecera de 7 líneas + N filas; se verifica la firma al leer y se deja
     *  la marca de "hay firmado" si todavía no existe. */
    private fun loadSigned(lines: List<String>, decoder: (String) -> TicketRow?): Snapshot {
        if (lines.size < 7) return Snapshot.EMPTY
        val format = lines[1].toIntOrNull() ?: return Snapshot.EMPTY
        val rows = lines.drop(7).filter { it.isNotBlank() }.map { decoder(it) ?: return Snapshot.EMPTY }
        val payload = TicketSnapshotPayload(
            eventId = lines[3].toIntOrNull() ?: return Snapshot.EMPTY,
            version = lines[4].toLongOrNull() ?: return Snapshot.EMPTY,
            generatedAtMs = lines[5].toLongOrNull() ?: return Snapshot.EMPTY,
            reentry = lines[6] == "1",
            tickets = rows,
            signature = lines[2],
            format = format,
        )
        if (!verify(payload)) return Snapshot.EMPTY
        if (!markerFile().exists()) {
            markerFile().writeText("1")
        }
        return Snapshot(payload.eventId, payload.version, payload.generatedAtMs, payload.reentry, payload.tickets.associateBy { it.code })
    }

    /** Copia legado SIN firma de versiones viejas: se acepta como best-effort, sin tipo de entrada. */
    private fun loadLegacy(lines: List<String>): Snapshot {
        if (lines.size < 4) return Snapshot.EMPTY
        val rows = lines.drop(4).filter { it.isNotBlank() }.mapNotNull { decodePlainRow(it) }.map { it.copy(ticketTypeRef = null) }
        return Snapshot(
            eventId = lines[0].toIntOrNull() ?: 0,
            version = lines[1].toLongOrNull() ?: 0L,
            generatedAtMs = lines[2].toLongOrNull() ?: 0L,
            reentry = lines[3] == "1",
            rows = rows.associateBy { it.code },
        )
    }

    private fun encodeRow(t: TicketRow): String =
        listOf(t.code, t.ticketTypeName, t.checkedInAtMs?.toString() ?: "", t.holderName ?: "", if (t.inside) "1" else "0", t.ticketTypeRef ?: "")
            .joinToString(",") { Base64Compat.encode(it.toByteArray()) }

    /** Copia v3: campos en base64 separados por coma (separador seguro aunque un texto tenga coma). */
    private fun decodeRow(line: String): TicketRow? = try {
        val f = line.trimEnd(*charArrayOf()).split(",").map { String(Base64Compat.decode(it)) }
        if (f.size != 6) null else rowOf(f)
    } catch (_: Exception) {
        null
    }

    /** Copia v2 (y legado sin firma): campos crudos; con 5 campos se lee con tipo null. */
    private fun decodePlainRow(line: String): TicketRow? {
        val f = line.trimEnd(*charArrayOf()).split("")
        return if (f.size != 5 && f.size != 6) null else rowOf(f)
    }

    private fun rowOf(f: List<String>) = TicketRow(
        code = f[0],
        ticketTypeName = f[1],
        checkedInAtMs = f[2].toLongOrNull(),
        holderName = f[3].takeIf { it.isNotEmpty() },
        inside = f[4] == "1",
        ticketTypeRef = f.getOrNull(5)?.takeIf { it.isNotEmpty() },
    )

    companion object {
        const val STORE_MAGIC = "TIXSTORE3"
        const val STORE_MAGIC_V2 = "TIXSTORE2"

        /** Hash SHA-256 de las filas (ordenadas por código), en hex minúscula. El campo ref se
         *  incluye SÓLO en formato 2. */
        @Throws(NoSuchAlgorithmException::class)
        fun rowsHash(tickets: List<TicketRow>, format: Int = 1): String {
            val lines = tickets.sortedBy { it.code }.map {
                val core = listOf(
                    it.code, it.ticketTypeName, it.checkedInAtMs?.toString() ?: "",
                    it.holderName ?: "", if (it.inside) "1" else "0",
                )
                (core + if (format == 2) listOf(it.ticketTypeRef ?: "") else emptyList()).joinToString("")
            }
            return Hex.encode(MessageDigest.getInstance("SHA-256").digest(lines.joinToString("\n").toByteArray())).lowercase()
        }
    }
}
