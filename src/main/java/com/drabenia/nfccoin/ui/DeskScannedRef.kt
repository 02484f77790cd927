package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Name and descriptor must match MainViewModel.onDeskScanned; arity 1 is its single String.
 */
@Suppress("ClassName", "UNUSED_PARAMETER")
private class DeskScannedRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "onDeskScanned", "onDeskScanned(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(code: String) {
        (receiver as MainViewModel).onDeskScanned(code)
    }
}
