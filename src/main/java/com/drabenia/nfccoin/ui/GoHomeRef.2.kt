package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to the given receiver, so goHome runs on that MainViewModel.
 */
@Suppress("ClassName", "UNUSED_PARAMETER")
private class GoHomeRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "goHome", "goHome()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MainViewModel).goHome()
    }
}
