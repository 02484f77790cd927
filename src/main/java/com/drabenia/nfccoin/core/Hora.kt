package com.drabenia.nfccoin.core

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/** Formatos de fecha y hora en la zona horaria del dispositivo. */
object Hora {
    fun formato(pattern: String): DateFormat = SimpleDateFormat(pattern, Locale("es", "ES"))
}
