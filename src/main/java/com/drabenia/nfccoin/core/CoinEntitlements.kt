package com.drabenia.nfccoin.core

/**
 * Las habilitaciones de una pulsera: bonos de consumiciones, dias de acceso, clase y
 * marcas, en un unico entero sin signo.
 *
 * Bits: 1 FLAG_RETIRED_STOCK, 2-5 consumiciones, 6-13 dias, 14-16 clase de acceso,
 * 17 menor, 18 ticket y 19 bono de prueba. [stickyFlags] resume menor, ticket y prueba.
 *
 * Acumulacion: dias por OR; clase, la mayor; consumiciones se suman hasta su techo y
 * se descuentan con [minusConsumptions].
 *
 * El ausente se declara con la forma canonica [NONE] y se consulta con [isEmpty].
 */
@JvmInline
value class CoinEntitlements(val raw: UInt) {

    /** Consumiciones restantes de cada uno de los tipos 1..[CONSUMPTION_TYPES]. */
    val consumptions: IntArray get() = IntArray(CONSUMPTION_TYPES) { consumptions(it) }

    /**
     * Builds a fresh array on each read.
     */
    val hasConsumptions: Boolean get() = consumptions.any { it > 0 }

    /**
     * Bits are counted from 0. Days occupy bits 6..13, one bit per day.
     */
    val daysMask: Int get() = ((raw shr DAYS_SHIFT) and DAYS_MASK).toInt()
    val accessClass: Int get() = ((raw shr CLASS_SHIFT) and CLASS_MASK).toInt()
    val isMinor: Boolean get() = (raw and FLAG_MINOR.toUInt()) != 0u

    /** Bono de prueba. */
    val isTest: Boolean get() = (raw and FLAG_TEST.toUInt()) != 0u

    /**
     * Covers only the minor, ticket and test bits: 0xE0000 is 0x20000 | 0x40000 | 0x80000.
     */
    val stickyFlags: Int get() = (raw and STICKY_FLAGS.toUInt()).toInt()

    /** Consumiciones restantes del tipo (desde 0). */
    fun consumptions(type: Int): Int {
        require(type in 0 until CONSUMPTION_TYPES) { "Tipo de consumicion fuera de rango: $type" }
        // Type k occupies bits 2+4k..5+4k. A count of 3 for type 0 is raw 0xC.
        return ((raw shr (CONSUMPTION_SHIFT + type * CONSUMPTION_BITS)) and CONSUMPTION_MASK).toInt()
    }

    /** Si el dia de indice 0..[MAX_DAYS]-1 esta habilitado. */
    fun hasDay(dayIndex: Int): Boolean =
        dayIndex in 0 until MAX_DAYS && (daysMask and (1 shl dayIndex)) != 0

    /**
     * Does not look at the test flag or FLAG_RETIRED_STOCK.
     */
    val isEmpty: Boolean
        get() = !hasConsumptions && daysMask == 0 && accessClass == 0 && !isMinor && !hasTicket

    /** Marca de ticket. */
    val hasTicket: Boolean get() = (raw and FLAG_TICKET.toUInt()) != 0u

    /** Fija las consumiciones de un tipo (0..15). */
    fun withConsumptions(type: Int, count: Int): CoinEntitlements {
        require(type in 0 until CONSUMPTION_TYPES) { "Tipo de consumicion fuera de rango: $type" }
        // At most 15, the largest value of the four-bit field.
        require(count in 0 until (1 shl CONSUMPTION_BITS)) { "Consumiciones fuera de rango: $count" }
        val shift = CONSUMPTION_SHIFT + type * CONSUMPTION_BITS
        // The field is cleared before the OR, so the new count replaces the old one instead of
        // mixing bits.
        return CoinEntitlements((raw and (CONSUMPTION_MASK shl shift).inv()) or (count.toUInt() shl shift))
    }

    /** Retira las consumiciones. */
    fun withoutConsumptions(): CoinEntitlements = withConsumptions(0, 0)

    /** Adicion de dias por OR: los ya habilitados se conservan. */
    fun plusDays(mask: Int): CoinEntitlements {
        require(mask in 0..DAYS_MASK.toInt()) { "Dias fuera de rango: $mask" }
        // Days are only added. No mask removes a day already enabled.
        return CoinEntitlements(raw or (mask.toUInt() shl DAYS_SHIFT))
    }

    /** Subida a clase superior; una clase baja no degrada una alta. */
    fun withAtLeastClass(accessClass: Int): CoinEntitlements {
        require(accessClass in 0..MAX_CLASS) { "Clase fuera de rango: $accessClass" }
        // A lower or equal class returns the same value unchanged.
        if (accessClass <= this.accessClass) return this
        return CoinEntitlements((raw and (CLASS_MASK shl CLASS_SHIFT).inv()) or (accessClass.toUInt() shl CLASS_SHIFT))
    }

    /**
     * Abono de una adicion: dias por OR, clase minima, marca de menor (junto con la de
     * ticket) y consumiciones sumadas; falla si alguna pasaria de [MAX_CONSUMPTIONS].
     */
    fun plusGrant(grant: EntitlementGrant): CoinEntitlements {
        var result = plusDays(grant.daysMask).withAtLeastClass(grant.accessClass)
        // A minor grant sets the ticket flag as well.
        if (grant.minor) result = CoinEntitlements(result.raw or (FLAG_MINOR or FLAG_TICKET).toUInt())
        for (type in 0 until CONSUMPTION_TYPES) {
            val total = result.consumptions(type) + grant.consumptions[type]
            // Checked before writing, so the grant fails with this message rather than the range
            // error of withConsumptions.
            require(total <= MAX_CONSUMPTIONS) {
                "La pulsera pasaria de $MAX_CONSUMPTIONS consumiciones del tipo ${type + 1}"
            }
            result = result.withConsumptions(type, total)
        }
        return result
    }

    /**
     * Descuenta las consumiciones usadas, una cifra por tipo; falla si no hay
     * suficientes.
     */
    fun minusConsumptions(used: IntArray): CoinEntitlements {
        // One count per type is required. A wrong-sized array fails before anything is subtracted.
        require(used.size == CONSUMPTION_TYPES)
        var result = this
        for (type in 0 until CONSUMPTION_TYPES) {
            val total = result.consumptions(type) - used[type]
            // A failure for any type returns nothing, so no partial discount escapes.
            require(total >= 0) { "No hay consumiciones suficientes del tipo ${type + 1}" }
            result = result.withConsumptions(type, total)
        }
        return result
    }

    companion object {
        /**
         * With a single type, type 0 holds every consumption, so clearing type 0 clears them all.
         */
        const val CONSUMPTION_TYPES = 1
        // Tipo k en los bits [2+4k, 6+4k); dia k en el bit 6+k; clase en 14..16.
        const val MAX_CONSUMPTIONS = 15
        const val MAX_DAYS = 8
        /**
         * Fits the three class bits, whose largest value is 7.
         */
        const val MAX_CLASS = 4

        /** Sin habilitaciones. */
        val NONE = CoinEntitlements(0u)
        const val STICKY_FLAGS = 0xE0000 // menores, ticket y bono de prueba

        /**
         * Bit 1, just below the consumption fields that start at bit 2.
         */
        const val FLAG_RETIRED_STOCK = 0x0002
        const val FLAG_MINOR = 0x20000
        const val FLAG_TICKET = 0x40000
        const val FLAG_TEST = 0x80000

        private const val CONSUMPTION_BITS = 4
        private const val CONSUMPTION_SHIFT = 2
        private val CONSUMPTION_MASK = 0x0Fu
        private const val DAYS_SHIFT = 6
        private val DAYS_MASK = 0xFFu
        private const val CLASS_SHIFT = 14
        private val CLASS_MASK = 0x7u
    }
}
