/*
 * Maps the tag's user memory in 4-byte pages. The layout holds an NDEF area, a header and two
 * slots A and B, placed backwards from slot B.
 */
package com.drabenia.nfccoin.core

object CoinLayout {
    const val PAGE_SIZE = 4
    const val PAGE_CAPABILITY_CONTAINER = 3

    const val NDEF_PAGE = 4
    const val NDEF_PAGE_COUNT = 10
    const val NDEF_SIZE = NDEF_PAGE_COUNT * PAGE_SIZE

    const val LAYOUT_END_PAGE = 40   // primera pagina fuera de los 144 B de memoria de usuario
    const val SLOT_PAGE_COUNT = 11
    const val HEADER_PAGE_COUNT = 4
    const val SLOT_SIZE = SLOT_PAGE_COUNT * PAGE_SIZE
    const val HEADER_SIZE = HEADER_PAGE_COUNT * PAGE_SIZE

    /**
     * Slot A starts at 29 − 11 = 18 and the header at 18 − 4 = 14. So NDEF uses pages 4–13, the
     * header 14–17, slot A 18–28 and slot B 29–39, ending just before page 40.
     */
    const val SLOT_B_PAGE = 29
    const val SLOT_A_PAGE = SLOT_B_PAGE - SLOT_PAGE_COUNT
    const val HEADER_PAGE = SLOT_A_PAGE - HEADER_PAGE_COUNT

    const val USER_FIRST_PAGE = NDEF_PAGE
    const val USER_LAST_PAGE = LAYOUT_END_PAGE - 1
    const val USER_PAGE_COUNT = LAYOUT_END_PAGE - USER_FIRST_PAGE
    /**
     * (40 − 4) × 4 = 144 bytes.
     */
    const val USER_MEMORY_BYTES = USER_PAGE_COUNT * PAGE_SIZE

    val EXPECTED_CC_NTAG213 = byteArrayOf(0xE1.toByte(), 0x10, 0x12, 0x00)

    fun slotFirstPage(slot: SlotId): Int =
        when (slot) {
            SlotId.A -> SLOT_A_PAGE
            SlotId.B -> SLOT_B_PAGE
        }

    fun slotPages(slot: SlotId): IntRange {
        val first = slotFirstPage(slot)
        // until excludes the end, so slot B covers pages 29..39.
        return first until (first + SLOT_PAGE_COUNT)
    }

    fun isApplicationPage(page: Int): Boolean = page in USER_FIRST_PAGE..USER_LAST_PAGE

    fun validate() {}
}
