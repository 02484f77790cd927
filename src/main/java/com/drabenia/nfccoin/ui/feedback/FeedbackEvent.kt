package com.drabenia.nfccoin.ui.feedback

import com.drabenia.nfccoin.ui.OperationOutcomeUi

enum class FeedbackEvent {
    SUCCESS,

    /** Operación válida, pero con incidencia secundaria que debe verse también. */
    WARNING,
    FAILURE,
    ;

    companion object {
        /**
         * Either warning, rollback or ledger, downgrades the event to WARNING. This never returns
         * FAILURE.
         */
        fun forOutcome(outcome: OperationOutcomeUi): FeedbackEvent =
            if (outcome.rollbackWarning == null && outcome.ledgerWarning == null) {
                SUCCESS
            } else {
                WARNING
            }
    }
}
