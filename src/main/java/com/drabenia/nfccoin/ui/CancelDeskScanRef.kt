package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ClassName", "UNUSED_PARAMETER")
private class CancelDeskScanRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "cancelDeskScan", "cancelDeskScan()V", 0),
    Function0<Unit> {
    /**
     * The receiver must be a MainViewModel; any other type throws ClassCastException here.
     */
    override fun invoke() {
        (receiver as MainViewModel).cancelDeskScan()
    }
}
