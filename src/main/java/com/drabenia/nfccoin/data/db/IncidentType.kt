/*
 * Lists the kinds of incident an IncidentEntity row can record.
 */
package com.drabenia.nfccoin.data.db

enum class IncidentType {
    ROLLBACK,
    BLOCKED_COIN,
    INVALID_MAC,
    CORRUPTED_COIN,
    UNKNOWN_COIN,
    INVALID_SIGNATURE,
    COUNTER_CONFLICT,
    DEGRADED_TRANSACTION
}
