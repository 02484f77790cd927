package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ClassName", "UNUSED_PARAMETER")
private class TicketScannedRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "onTicketScanned", "onTicketScanned(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    /**
     * Passes the code through unchanged; a non-MainViewModel receiver throws ClassCastException.
     */
    override fun invoke(code: String) {
        (receiver as MainViewModel).onTicketScanned(code)
    }
}
