/*
 * Drives ScanScreen under Robolectric with the camera permission granted. It feeds QR bitmaps
 * through the FakeCamera stub and checks that onScanned gets the decoded text only once, even when
 * the same code is shown twice. Frames are made by encoding the text with ZXing into a 240 by 240
 * black-and-white bitmap. waitFor idles the paused main looper so that the analyzer's posted
 * results are delivered.
 */
package com.drabenia.nfccoin.ui.screens

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.drabenia.nfccoin.stubs.FakeCamera
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.theme.CoinNfcTheme
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScanScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aQrBeforeTheCameraReachesOnScannedOnce() {
        // The permission is granted before setContent, so the screen already sees it when it first
        // composes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scanned = mutableListOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CoinNfcTheme { ScanScreen(state = UiState(), onScanned = { scanned += it }, onManual = null, onBack = {}) }
        }
        // Lets the composition settle so that FakeCamera has an analyzer bound by the time show is
        // called; the size check below relies on this.
        compose.waitForIdle()

        val text = "http://127.0.0.1:8787/evento/FEST-24"
        val first = FakeCamera.show(qr(text))
        assertEquals(1, first.size) // one bound analyzer
        // Waits until each image handed out is closed before the same code is shown again.
        waitFor { first.all { it.closed } }
        // The same code seen again is not read twice while the scan generation stays.
        val again = FakeCamera.show(qr(text))
        waitFor { again.all { it.closed } }
        assertEquals(listOf(text), scanned)
    }

    // The analyzer's thread posts ML Kit's answer to the main looper, which a paused looper runs
    // only when idled.
    private fun waitFor(done: () -> Boolean) =
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun qr(text: String): Bitmap {
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Index it maps to x = it % 240 and y = it / 240, row by row, as createBitmap expects; for
        // example, index 241 is the pixel at (1, 1).
        val pixels = IntArray(240 * 240) { if (bits[it % 240, it / 240]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888)
    }
}
