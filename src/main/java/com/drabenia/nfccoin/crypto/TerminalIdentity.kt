/*
 * Terminal identity contract: a fingerprint that may throw IO or algorithm errors, string
 * signatures, and a Base64 public key.
 */
package com.drabenia.nfccoin.crypto

import java.io.IOException
import java.security.NoSuchAlgorithmException

interface TerminalIdentity {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun fingerprint(): String

    fun sign(data: ByteArray): String

    fun publicKeyBase64(): String
}
