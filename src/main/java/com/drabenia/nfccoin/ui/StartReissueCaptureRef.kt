package com.drabenia.nfccoin.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Name and descriptor must stay in step if startReissueCapture is renamed.
 */
@Suppress("ClassName", "UNUSED_PARAMETER")
private class StartReissueCaptureRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "startReissueCapture", "startReissueCapture()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MainViewModel).startReissueCapture()
    }
}
