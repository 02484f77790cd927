package com.drabenia.nfccoin.data.sync

/** Uma leitura de credencial de ingresso da fila: o QR lido, quem leu e
 *  se a entrada foi liberada offline. */
data class PendingTicketScan(
  val clientScanId: String,
  val qr: String,
  val operatorId: Long?,
  val grantedOffline: Boolean,
)
