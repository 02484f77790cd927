package com.drabenia.nfccoin.ui

/**
 * State for enrolling this phone with a server.
 */
data class EnrollmentForm(
    val serverUrl: String = "",
    val manual: Boolean = false,
    val showForm: Boolean = true,
    val connection: ServerConnection = ServerConnection.SEARCHING,
    val code: String = "",
    /**
     * Expected server key fingerprint, if known.
     */
    val expectedKeyFingerprint: String? = null,
    val name: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val success: String? = null,
    val discovering: Boolean = false,
    val discoveryMessage: String? = null
)
