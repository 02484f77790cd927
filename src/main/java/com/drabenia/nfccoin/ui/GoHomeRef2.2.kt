package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target and descriptor as GoHomeRef: MainViewModel.goHome with no arguments.
 */
@Suppress("ClassName", "UNUSED_PARAMETER")
private class GoHomeRef2(receiver: Any) :
    FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "goHome", "goHome()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MainViewModel).goHome()
    }
}
