/*
 * Holds one operator's id, name, optional terminal role and PIN hash.
 */
package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.core.TerminalRole

data class Operator(
    val id: Long,
    val name: String,
    val role: TerminalRole? = null,
    val pinHash: String
) {

}
