/*
 * Default authority release: does nothing with the failed authorization.
 */
package com.drabenia.nfccoin.data

internal suspend fun skipAuthorityRelease(authorizationId: String, uidHex: String) = Unit
