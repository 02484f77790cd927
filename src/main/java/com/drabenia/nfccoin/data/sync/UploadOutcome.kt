/*
 * Sealed set of three upload results, so an exhaustive when must handle each one.
 */
package com.drabenia.nfccoin.data.sync

sealed interface UploadOutcome {
    /**
     * failed defaults to an empty set when no entries are given.
     */
    data class Accepted(val accepted: Int, val duplicates: Int, val flagged: Int, val failed: Set<String> = emptySet()) : UploadOutcome
    data class Retryable(val reason: String) : UploadOutcome
    data class Rejected(val reason: String, val revoked: Boolean = false) : UploadOutcome
}
