package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches requestReissue taking no arguments, as "()V" states.
 */
@Suppress("ClassName", "UNUSED_PARAMETER")
private class RequestReissueRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "requestReissue", "requestReissue()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MainViewModel).requestReissue()
    }
}
