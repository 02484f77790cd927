package com.drabenia.nfccoin.ui.screens

/**
 * Pestañas del configurador de impresora.
 */
internal enum class PrinterTab { BLUETOOTH, USB, SIMULATED }
