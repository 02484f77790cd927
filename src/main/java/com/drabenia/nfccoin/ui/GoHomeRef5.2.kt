package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ClassName", "UNUSED_PARAMETER")
private class GoHomeRef5(receiver: Any) :
    FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "goHome", "goHome()V", 0),
    Function0<Unit> {
    /**
     * Throws ClassCastException unless the receiver given is a MainViewModel.
     */
    override fun invoke() {
        (receiver as MainViewModel).goHome()
    }
}
