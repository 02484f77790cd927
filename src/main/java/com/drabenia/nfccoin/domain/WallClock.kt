/*
 * Supplies the current system time in milliseconds as a plain function.
 */
package com.drabenia.nfccoin.domain

internal object WallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
