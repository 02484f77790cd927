package com.drabenia.nfccoin.data.sync

/** Estado de salud del backend. */
enum class HealthStatus { OK, OFFLINE, DEGRADED, UNKNOWN }
