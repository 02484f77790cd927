package com.drabenia.nfccoin.ui.screens

/**
 * Pestañas del configurador de impresora.
 */
private enum class PrinterTab { BLUETOOTH, USB, SIMULATED }
