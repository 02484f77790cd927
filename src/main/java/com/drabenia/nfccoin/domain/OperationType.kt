/*
 * Lists the kinds of coin operation that an OperationResult records in its type field.
 */
package com.drabenia.nfccoin.domain

enum class OperationType { INITIALIZE, CREDIT, DEBIT, REFUND, ENTITLE, READ }
