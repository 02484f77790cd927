package com.drabenia.nfccoin.core

/** Nombre del evento con su numero, o solo el numero si no tiene nombre. */
fun eventLabel(eventName: String?, eventId: Int): String =
    if (eventName.isNullOrBlank()) "evento $eventId" else "$eventName (evento $eventId)"
