package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ClassName", "UNUSED_PARAMETER")
private class UpdateReissueRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "updateReissue", "updateReissue(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    /**
     * Forwards the code string as is to updateReissue on the bound MainViewModel.
     */
    override fun invoke(code: String) {
        (receiver as MainViewModel).updateReissue(code)
    }
}
