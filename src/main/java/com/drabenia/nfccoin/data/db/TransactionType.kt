package com.drabenia.nfccoin.data.db

/** Type of operation. */
enum class TransactionType {
    INITIALIZE,   // chip initialization
    CREDIT,       // recharge
    DEBIT,        // payment
    REFUND,       // refund
    ACTIVATE,     // activation
    ENTITLE,      // entitlement
    READ;         // balance consultation

    /**
     * This must list the same types as the financial filters in the TransactionDao queries.
     */
    fun isFinancial(): Boolean =
        this == CREDIT || this == DEBIT ||
            this == REFUND || this == ACTIVATE
}
