/*
 * Declares how the wallet obtains an event's 32-byte AES master key together with its company,
 * event and key-version fields, plus a description that can be shown without exposing the key.
 */
package com.drabenia.nfccoin.crypto

/** Required master key size in bytes. */
const val MASTER_KEY_SIZE_BYTES = 32

/**
 * Abstraction over where this wallet's event master key material comes from:
 * the 32-byte AES-256 master key plus its tenancy fields.
 */
interface MasterKeyProvider {
    fun getMasterKey(): ByteArray

    /** Company the key belongs to. */
    val companyId: Long

    /** Event the key belongs to. */
    val eventId: Int

    /** Version tag of the key. */
    val keyVersion: Int

    /**
     * Human-readable description of the source material that does not
     * reveal the raw key.
     */
    fun describe(): String
}
