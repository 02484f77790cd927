/*
 * Wraps the device's NFC adapter to switch reader mode on and off for an activity, passing each
 * discovered tag to the callback given at construction. attach() must run first to look up the
 * adapter. Without it, isSupported() is false and enable() and disable() touch nothing. detach()
 * drops the adapter reference.
 */
package com.drabenia.nfccoin.session

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import com.drabenia.nfccoin.nfc.NfcLog

// Control del modo lector NFC (NFC-A, presence check 250 ms). Puro wrapper de Android, sin
// estado de negocio.
class NfcReaderController(private val onTagDiscovered: (Tag) -> Unit) {

    private var adapter: NfcAdapter? = null

    fun isSupported(): Boolean = adapter != null
    fun isEnabled(): Boolean = adapter?.isEnabled == true

    fun attach(activity: Activity) {
        adapter = NfcAdapter.getDefaultAdapter(activity)
        if (adapter == null) NfcLog.w("Este dispositivo no tiene NFC")
    }

    fun enable(activity: Activity) {
        // Reader mode is requested only when NFC is switched on in system settings; otherwise a
        // warning is logged.
        val nfcAdapter = adapter ?: return
        if (!nfcAdapter.isEnabled) {
            NfcLog.w("NFC desactivado en los ajustes del sistema")
            return
        }
        val options = Bundle().apply {
            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, PRESENCE_CHECK_DELAY_MS)
        }
        nfcAdapter.enableReaderMode(activity, { tag -> onTagDiscovered(tag) }, READER_FLAGS, options)
        NfcLog.i("Reader mode activado")
    }

    fun disable(activity: Activity) {
        adapter?.disableReaderMode(activity)
        NfcLog.i("Reader mode desactivado")
    }

    fun detach() {
        adapter = null
    }

    companion object {
        const val PRESENCE_CHECK_DELAY_MS = 250
        /**
         * Only NFC-A tags are polled, the NDEF check is skipped and the platform sound is muted.
         */
        const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
            NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
    }
}
