package com.drabenia.nfccoin.print

/** Canales de impresión soportados (ESC/POS por cualquiera de ellos). */
enum class PrinterTransport { BLUETOOTH, USB, SIMULATED }
