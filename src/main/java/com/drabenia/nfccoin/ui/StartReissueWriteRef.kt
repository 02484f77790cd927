package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ClassName", "UNUSED_PARAMETER")
private class StartReissueWriteRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "startReissueWrite", "startReissueWrite()V", 0),
    Function0<Unit> {
    /**
     * Receiver must be a MainViewModel, otherwise this cast throws ClassCastException.
     */
    override fun invoke() {
        (receiver as MainViewModel).startReissueWrite()
    }
}
