package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Also targets MainViewModel.goHome; descriptor "()V" means no arguments, no result.
 */
@Suppress("ClassName", "UNUSED_PARAMETER")
private class GoHomeRef3(receiver: Any) :
    FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "goHome", "goHome()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MainViewModel).goHome()
    }
}
