package com.drabenia.nfccoin.core

/**
 * Lo que una adicion suma a una moneda (ver [CoinEntitlements.plusGrant]): dias por OR, clase
 * minima, marca de menor y consumiciones por tipo (una cifra por tipo, desde 0).
 */
data class EntitlementGrant(
    val daysMask: Int,
    val accessClass: Int,
    val consumptions: IntArray,
    val minor: Boolean,
)
