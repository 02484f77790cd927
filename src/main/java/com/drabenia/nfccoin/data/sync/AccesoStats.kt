/*
 * Holds sold, scanned and remaining counts, plus an optional per-operator count.
 */
package com.drabenia.nfccoin.data.sync

data class AccesoStats(val soldCount: Int, val scannedCount: Int, val remainingCount: Int, val scannedByOperator: Int? = null)
