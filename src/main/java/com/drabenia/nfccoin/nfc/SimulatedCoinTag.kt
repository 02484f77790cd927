package com.drabenia.nfccoin.nfc

/**
 * [CoinTag] sobre un [FakeCoinTag]; al cerrarse entrega el fake a [onFinished] para
 * que se guarde su estado.
 */
internal class SimulatedCoinTag(
    private val fake: FakeCoinTag,
    private val onFinished: (FakeCoinTag) -> Unit,
) : CoinTag {

    override val technologyName: String = "Simulador NTAG213 (sin NFC)"

    // La moneda simulada nunca se reporta presente en el campo.
    override suspend fun isPresent(): Boolean = false
    /**
     * The state is handed to onFinished before the fake is closed. If onFinished throws,
     * fake.close() is not reached.
     */
    override suspend fun close() { onFinished(fake); fake.close() }

    /**
     * Authentication is passed straight to the fake, so the simulated coin accepts or rejects
     * exactly what the fake does.
     */
    override suspend fun authenticate(password: ByteArray): Boolean = fake.authenticate(password)
    override suspend fun authenticate(password: ByteArray, expectedPack: ByteArray): Boolean =
        fake.authenticate(password, expectedPack)

    override val maxTransceiveLength: Int get() = fake.maxTransceiveLength
    override suspend fun getUid(): ByteArray = fake.getUid()
    override suspend fun getVersion(): ByteArray? = fake.getVersion()
    override suspend fun probeUidWritable(): Boolean = fake.probeUidWritable()
    override suspend fun readPage(page: Int): ByteArray = fake.readPage(page)
    override suspend fun readPages(firstPage: Int, pageCount: Int): ByteArray = fake.readPages(firstPage, pageCount)
    override suspend fun writePage(page: Int, data: ByteArray) = fake.writePage(page, data)
}
