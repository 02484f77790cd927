package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.Operator
import com.drabenia.nfccoin.data.sync.OperatorStore

/** Busca el operador cuyo PIN coincide con el introducido. */
fun operatorPinLookup(store: OperatorStore, prompt: OperatorPrompt): Operator? =
    store.authenticateByPin(prompt.pin)
