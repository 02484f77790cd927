/*
 * Checks that CoinHistory.formatIsoInstant turns server timestamps, with microsecond or
 * millisecond fractions and either offset form, into the same local day-month-time text.
 */
package com.drabenia.nfccoin.core

import java.time.Instant
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test

class CoinHistoryTest {
    @Test
    fun theServersMicrosecondTimesShowAsDates() {
        val shown = Hora.formato("dd/MM HH:mm").format(Date.from(Instant.parse("2026-12-16T10:30:00Z")))
        assertEquals(shown, CoinHistory.formatIsoInstant("2026-12-16T10:30:00.123456+00:00"))
        assertEquals(shown, CoinHistory.formatIsoInstant("2026-12-16T10:30:00.123Z"))
    }
}
