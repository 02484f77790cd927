package com.drabenia.nfccoin.data.db

/** Number of operations and summed amount for one terminal and transaction type. */
data class TerminalTotal(
    val terminalId: String,
    val type: TransactionType,
    val operations: Int,
    val totalCents: Long,
)
