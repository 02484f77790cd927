package com.drabenia.nfccoin.data.sync

/** Payload da lista de operadores, assinado pelo servidor. */
data class OperatorListPayload(
  val eventId: Int,
  val version: Long,
  val generatedAtMs: Long,
  val expiresAtMs: Long,
  val operators: List<Operator>,
  val signature: String,
)
