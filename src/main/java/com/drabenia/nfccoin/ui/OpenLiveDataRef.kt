package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and descriptor "()V" must match MainViewModel.openLiveData.
 */
@Suppress("ClassName", "UNUSED_PARAMETER")
private class OpenLiveDataRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "openLiveData", "openLiveData()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MainViewModel).openLiveData()
    }
}
