package com.drabenia.nfccoin.data.sync

/** Recarga pendente: o voucher e o valor em centavos. */
data class PendingRecharge(
  val voucherId: String,
  val amountCents: Long,
)
