/*
 * Merges remote and local coin history into one ordered list, and turns ISO-8601 instants into
 * short day/month hour:minute text. If a remote entry already has a local entry's transaction ID,
 * that local entry is dropped.
 */
package com.drabenia.nfccoin.core

object CoinHistory {
    fun merge(
        remote: List<CoinHistoryEntry>,
        local: List<CoinHistoryEntry>
    ): List<CoinHistoryEntry> {
        // Blank IDs are left out of this set, so a local entry without an ID never matches and is
        // always kept. Duplicates within the remote list stay.
        val remoteTransactions = remote
            .mapNotNull { entry -> entry.transactionId.takeIf(String::isNotBlank) }
            .toSet()
        val uniqueLocal = local.filter { entry ->
            entry.transactionId.isBlank() || entry.transactionId !in remoteTransactions
        }
        // Sorted by counter ascending. On a tie, entries with signatureOk true come first, because
        // true sorts above false. Any remaining tie is broken by ID.
        return (remote + uniqueLocal).sortedWith(
            compareBy<CoinHistoryEntry> { it.counter }
                .thenByDescending { it.signatureOk }
                .thenBy { it.transactionId }
        )
    }

    fun formatIsoInstant(iso: String): String {
        var parsed: java.util.Date? = null
        // Each input pattern is tried in turn, strictly, in UTC, and the first pattern that parses
        // wins.
        val text = iso.replace(MICROS, "$1")
        for (pattern in FORMATOS_ENTRADA) {
            parsed = runCatching {
                java.text.SimpleDateFormat(pattern, java.util.Locale.US).apply {
                    timeZone = java.util.TimeZone.getTimeZone("UTC")
                    isLenient = false
                }.parse(text)
            }.getOrNull()
            if (parsed != null) break
        }
        // Unparsable text is returned unchanged instead of failing.
        if (parsed == null) return iso
        return SALIDA.format(parsed)
    }

    private val SALIDA = com.drabenia.nfccoin.core.Hora.formato("dd/MM HH:mm")
    // A fraction of more than three digits (microseconds) is cut to milliseconds, the unit S reads.
    private val MICROS = Regex("""(\.\d{3})\d+""")
    private val FORMATOS_ENTRADA = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'"
    )
}
