package com.drabenia.nfccoin.crypto

/**
 * Tupla de 3 claves de una carta, derivadas desde la master + UID:
 * - [aesKey]: clave AES, 32 bytes.
 * - [pwd]:    password, 4 bytes.
 * - [pack]:   PACK, 2 bytes.
 */
class CoinKeys(
    val aesKey: ByteArray,
    val pwd: ByteArray,
    val pack: ByteArray
) {
    init {
        // derive copies exactly these sizes, and keys built by other callers are held to the same
        // 32/4/2 bytes.
        require(aesKey.size == AES_KEY_SIZE) { "AES key must be 32 bytes" }
        require(pwd.size == PWD_SIZE) { "PWD must be 4 bytes" }
        require(pack.size == PACK_SIZE) { "PACK must be 2 bytes" }
    }

    /** Borra el material de clave de memoria. */
    fun wipe() {
        // The arrays are zeroed in place, and they are the ones passed to the constructor. Any
        // other reference to them sees zeros too.
        java.util.Arrays.fill(aesKey, 0)
        java.util.Arrays.fill(pwd, 0)
        java.util.Arrays.fill(pack, 0)
    }

    // No incluir las claves en toString por si alguien interpola el objeto en un log.
    override fun toString() = "CoinKeys(aes=<redacted>, pwd=<redacted>, pack=<redacted>)"

    companion object {
        const val AES_KEY_SIZE = 32
        const val PWD_SIZE = 4
        const val PACK_SIZE = 2
    }
}
