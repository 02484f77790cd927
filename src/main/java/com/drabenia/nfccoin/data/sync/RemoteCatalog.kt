package com.drabenia.nfccoin.data.sync

/** Catálogo de productos recibido del servidor. */
data class RemoteCatalog(
    val eventId: Int,
    val version: Long,
    val generatedAtMs: Long,
    val signature: String,
    val products: List<RemoteProduct>,
    /** Versión del formato del blob firmado. */
    val format: Int = 1,
)
