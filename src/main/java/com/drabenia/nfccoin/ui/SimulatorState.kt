package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.nfc.SimulatedCoinBank

/**
 * Estado del monedero virtual ([SimulatedCoinBank]): si está activo ([enabled]), sus monedas ([coins]) y si se
 * simula un fallo a mitad de escritura ([failMidWrite]).
 */
data class SimulatorState(
    val enabled: Boolean = false,
    val coins: List<SimulatedCoinBank.Slot> = emptyList(),
    val failMidWrite: Boolean = false,
)
