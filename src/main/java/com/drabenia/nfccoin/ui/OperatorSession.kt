/*
 * Immutable value holding a session's id, name and opening time; as a data class, equality
 * compares all three.
 */
package com.drabenia.nfccoin.ui

data class OperatorSession(val id: Long, val name: String, val openedAtMs: Long)
