package com.drabenia.nfccoin.ui

import android.nfc.Tag
import com.drabenia.nfccoin.nfc.CoinTag

/**
 * Discover a real tag: connect to the NFC [tag] through the model's tag connector.
 */
internal class TagDiscoveryAction(
    private val model: MainViewModel,
    private val tag: Tag,
) {
    /**
     * Connector failures propagate to the caller; nothing is caught here.
     */
    suspend operator fun invoke(): CoinTag = model.tagConnector(tag)
}
