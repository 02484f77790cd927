/*
 * Lists the sync states of a stored record; ShiftClosureEntity starts in PENDING.
 */
package com.drabenia.nfccoin.data.db

enum class SyncStatus { PENDING, INFLIGHT, SYNCED, ERROR }
