package com.drabenia.nfccoin.data.sync

/**
 * Endpoint activo del coin-service.
 */
enum class ActiveEndpoint { EVENT, CLOUD, NONE }
