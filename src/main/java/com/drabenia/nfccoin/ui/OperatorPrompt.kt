/*
 * Immutable PIN-entry state whose defaults describe an empty, idle prompt with no target profile
 * and no error.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.Profile

data class OperatorPrompt(
    val pin: String = "",
    val forProfile: Profile? = null,
    val error: String? = null,
    val busy: Boolean = false,
)
