package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.core.TerminalRole
import com.drabenia.nfccoin.crypto.Base64Compat
import com.drabenia.nfccoin.crypto.PinHasher
import com.drabenia.nfccoin.sync.Canonical
import java.io.File
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Persistência da lista de operadores.
 *
 * Segurança:
 *  - o PIN NUNCA é carregado ou guardado em claro — apenas o hash.
 *  - a autenticação do operador é feita localmente verificando o PIN
 *    digitado contra o hash armazenado.
 *  - a lista é versionada: uma versão mais antiga que a atual é rejeitada.
 */
class OperatorStore(
  private val file: File,
  private val serverPublicKeyBase64: () -> String?,
) {

  data class Snapshot(
    val operators: List<Operator>,
    val version: Long,
    val generatedAtMs: Long,
    val expiresAtMs: Long,
  ) {
    val isEmpty get() = operators.isEmpty()
    /**
     * Strictly after expiry. EMPTY, expiring at 0, is stale for any positive time.
     */
    fun isStale(nowMs: Long) = nowMs > expiresAtMs
    companion object {
      val EMPTY = Snapshot(emptyList(), 0L, 0L, 0L)
    }
  }

  private companion object {
    /** Linhas por operador no arquivo: id, nome, role e hash do PIN. */
    @Deprecated("Detalhe interno do formato do arquivo")
    const val CAMPOS_POR_OPERADOR = 4
  }

  @Volatile private var cached: Snapshot? = null

  /**
   * Concurrent first calls may each load the file; the last assignment wins.
   */
  fun current(): Snapshot = cached ?: load().also { cached = it }

  /**
   * With duplicate ids, the first in list order wins.
   */
  fun byId(id: Long): Operator? = current().operators.firstOrNull { it.id == id }

  /** Remove a lista local. */
  fun forget() {
    // EMPTY rather than null, so current() does not reread the file even if the delete failed.
    cached = Snapshot.EMPTY
    runCatching { file.delete() }
  }

  /**
   * Autentica um operador verificando o PIN digitado contra o hash por ele
   * armazenado. Retorna o Operator se o PIN confere, senão null.
   */
  fun authenticate(operatorId: Long, pin: String): Operator? {
    val operator = byId(operatorId) ?: return null
    return if (PinHasher.verify(pin, operator.pinHash)) operator else null
  }

  /**
   * Autentica SEM informar o operador: o PIN identifica quem é.
   * Retorna o primeiro operador cujo hash bate.
   */
  fun authenticateByPin(pin: String): Operator? =
    current().operators.firstOrNull { PinHasher.verify(pin, it.pinHash) }

  /** Valida a assinatura e persiste a lista se ela for confiável e não mais antiga. */
  fun store(payload: OperatorListPayload): Boolean {
    if (!verify(payload)) return false
    // An equal version is accepted and rewritten; only older ones are rejected. EMPTY has version
    // 0.
    if (payload.version < current().version) return false
    val sb = StringBuilder()
    sb.appendLine(payload.eventId)
    sb.appendLine(payload.version)
    sb.appendLine(payload.generatedAtMs)
    sb.appendLine(payload.expiresAtMs)
    sb.appendLine(payload.signature)
    sb.appendLine(payload.operators.size)
    payload.operators.forEach {
      sb.appendLine(it.id)
      sb.appendLine(it.name)
      sb.appendLine(it.role?.name.orEmpty())
      sb.appendLine(it.pinHash)
    }
    file.parentFile?.mkdirs()
    file.writeText(sb.toString())
    // The cache changes only after the write; if writeText throws, the old snapshot stays.
    cached = Snapshot(payload.operators, payload.version, payload.generatedAtMs, payload.expiresAtMs)
    return true
  }

  private fun verify(payload: OperatorListPayload): Boolean {
    // Without a server key, every list is rejected.
    val serverPub = serverPublicKeyBase64() ?: return false
    return try {
      val key = KeyFactory.getInstance("EC")
        .generatePublic(X509EncodedKeySpec(Base64Compat.decode(serverPub)))
      val sig = Signature.getInstance("SHA256withECDSA").apply {
        initVerify(key)
        update(
          Canonical.operators(
            payload.eventId, payload.version, payload.generatedAtMs,
            payload.expiresAtMs,
            payload.operators.map { it.toLine() },
          ),
        )
      }
      // Aceita o formato atual (assina a role) ou o formato anterior (sem role).
      sig.verify(Base64Compat.decode(payload.signature)) ||
        verificaFormatoAnterior(payload, key)
    } catch (e: Exception) {
      // Bad Base64, a bad key or a malformed signature all count as an invalid signature.
      false
    }
  }

  /** Formato anterior, assinado sem a role. Só aceita se todos os
   *  operadores vierem SEM role; se algum trouxer role,
   *  a assinatura não pode ser a do formato antigo. */
  private fun verificaFormatoAnterior(payload: OperatorListPayload, key: PublicKey): Boolean {
    if (payload.operators.any { it.role != null }) return false
    return Signature.getInstance("SHA256withECDSA").run {
      initVerify(key)
      update(
        Canonical.legacyOperatorsV1(
          payload.eventId, payload.version, payload.generatedAtMs,
          payload.expiresAtMs, payload.operators.map { it.toLine() },
        ),
      )
      verify(Base64Compat.decode(payload.signature))
    }
  }

  private fun Operator.toLine() =
    Canonical.OperatorLine(
      id = id,
      name = name,
      role = role?.name.orEmpty(),
      pinHash = pinHash,
    )

  private fun load(): Snapshot {
    if (!file.exists()) return Snapshot.EMPTY
    return try {
      val lines = file.readLines()
      if (lines.size < 6) return Snapshot.EMPTY
      val count = lines[5].toInt()
      val operators = (0 until count).map { n ->
        @Suppress("DEPRECATION")
        val base = n * CAMPOS_POR_OPERADOR
        Operator(
          id = lines[base + 6].toLong(),
          name = lines[base + 7],
          role = TerminalRole.entries.find { r -> r.name == lines[base + 8] },
          pinHash = lines[base + 9],
        )
      }
      Snapshot(operators, lines[1].toLong(), lines[2].toLong(), lines[3].toLong())
    } catch (e: Exception) {
      // Any missing line or unparsable number makes the whole list load as EMPTY instead of
      // throwing.
      Snapshot.EMPTY
    }
  }
}
