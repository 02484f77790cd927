/*
 * Sends log messages from the NFC layer to Android's Log under the single tag below; info, warning
 * and error messages are written, while debug messages and page dumps are dropped.
 */
package com.drabenia.nfccoin.nfc

import android.util.Log

object NfcLog {

    const val TAG = "CoinNfc"

    /** Sin salida en esta compilación. */
    fun d(message: String) {
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    /**
     * When a throwable is given, it goes to the three-argument Log overload so its stack trace is
     * logged too.
     */
    fun w(message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.w(TAG, message, throwable)
        } else {
            Log.w(TAG, message)
        }
    }

    fun e(message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.e(TAG, message, throwable)
        } else {
            Log.e(TAG, message)
        }
    }

    /** Sin salida en esta compilación. */
    fun dumpPages(label: String, firstPage: Int, bytes: ByteArray) {
    }
}
