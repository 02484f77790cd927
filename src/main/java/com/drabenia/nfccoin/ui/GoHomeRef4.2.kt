package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and "goHome()V" must match MainViewModel.goHome exactly.
 */
@Suppress("ClassName", "UNUSED_PARAMETER")
private class GoHomeRef4(receiver: Any) :
    FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "goHome", "goHome()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MainViewModel).goHome()
    }
}
