package com.drabenia.nfccoin.nfc

import android.content.Context
import android.content.SharedPreferences
import com.drabenia.nfccoin.core.Hex

/**
 * Banco de monedas simuladas persistente (SharedPreferences por defecto).
 *
 * Cada moneda conserva su memoria entre sesiones una vez se ha escrito en ella.
 */
class SimulatedCoinBank(private val storage: Storage) {

    constructor(context: Context) : this(PreferencesStorage(context))

    data class Slot(val index: Int, val label: String, val uidHex: String, val used: Boolean)

    fun slots(): List<Slot> = UIDS.mapIndexed { i, u ->
        Slot(i, "MONEDA ${i + 1}", Hex.encode(u), used = storage.read(key(i)) != null)
    }

    /**
     * Unlike present(), an index out of range here throws IndexOutOfBoundsException from the list,
     * not the range message.
     */
    fun uidHex(index: Int): String = Hex.encode(UIDS[index])

    /**
     * Coloca la moneda de [index] junto al teléfono, con la memoria guardada si la hay.
     * [failWriteAfter] se pasa al tag simulado para provocar fallos de escritura.
     */
    fun present(index: Int, failWriteAfter: Int? = null): CoinTag {
        require(index in UIDS.indices) { "Moneda simulada fuera de rango: $index" }
        val fake = FakeCoinTag(UIDS[index].copyOf())
        // Saved memory is written back starting at position 0, the same start save() reads from.
        // The two must stay aligned.
        storage.read(key(index))?.let { fake.poke(0, Hex.decode(it)) }
        fake.failWriteAfter = failWriteAfter
        return SimulatedCoinTag(fake, onFinished = { save(index, it) })
    }

    fun eraseAll() = storage.clear()

    /** Guarda solo las monedas en las que se llegó a escribir. */
    private fun save(index: Int, fake: FakeCoinTag) {
        // A coin that was only read is never stored, so slots() keeps reporting it as unused.
        if (fake.writeCount == 0) return
        storage.write(key(index), Hex.encode(fake.peek(0, FakeCoinTag.PAGE_COUNT)))
    }

    /**
     * Both slots() and present() look coins up by this key. Changing the format leaves previously
     * saved coins unreachable.
     */
    private fun key(index: Int) = "coin_$index"

    private class PreferencesStorage(context: Context) : Storage {
        private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        override fun read(key: String): String? = prefs.getString(key, null)
        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background.
         * A read straight after returns the new value.
         */
        override fun write(key: String, value: String) = prefs.edit().putString(key, value).apply()
        override fun clear() = prefs.edit().clear().apply()
    }

    interface Storage {
        fun read(key: String): String?
        fun write(key: String, value: String)
        fun clear()
    }

    companion object {
        private const val PREFS_NAME = "coin-simulator"

        const val FAIL_AFTER_WRITES = 3
        val UIDS = listOf(
            byteArrayOf(0x04, 0x5A, 0x11, 0x00, 0x00, 0x00, 0x01),
            byteArrayOf(0x04, 0x5A, 0x11, 0x00, 0x00, 0x00, 0x02),
            byteArrayOf(0x04, 0x5A, 0x11, 0x00, 0x00, 0x00, 0x03),
        )
    }
}
