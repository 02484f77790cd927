package com.drabenia.nfccoin

import android.os.Bundle
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.session.NfcReaderController
import com.drabenia.nfccoin.ui.MainViewModel
import com.drabenia.nfccoin.ui.MainViewModelFactory
import com.drabenia.nfccoin.ui.feedback.OperationFeedback
import com.drabenia.nfccoin.ui.theme.CoinNfcTheme
import com.drabenia.nfccoin.ui.theme.ThemeMode

/**
 * Single-activity host.
 *
 *  - The screen is kept on while the activity is visible.
 *  - ReaderMode is enabled in onResume and disabled in onPause.
 */
class MainActivity : ComponentActivity() {

    lateinit var readerController: NfcReaderController
    private var viewModel: MainViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Keep the display awake while the app is in use.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Reads viewModel when a tag arrives, so tags seen before the first composition assigns
        // it, or after onDestroy clears it, are dropped.
        readerController = NfcReaderController { tag ->
            viewModel?.onTagDiscovered(tag)
        }
        readerController.attach(this)
        // Load the persisted light/dark choice before the first composition.
        ThemeMode.load(this)

        setContent {
            val vm: MainViewModel = viewModel(factory = MainViewModelFactory(this@MainActivity))
            // Stored for the lifecycle callbacks; it stays null until the first composition, so
            // the onResume calls before then do nothing.
            viewModel = vm
            val state by vm.state.collectAsStateWithLifecycle()

            // Notify the view model that the app is in the foreground.
            LaunchedEffect(Unit) { vm.onForeground() }

            // Demo mode: enabled when launched with the "demo" intent extra.
            // Optional extras:
            // -e perfil <Profile name>
            // -e conectados N   (ignored when negative)
            // -e entradas true|false
            LaunchedEffect(Unit) {
                if (intent?.getBooleanExtra("demo", false) == true) {
                    val perfilStr = intent?.getStringExtra("perfil")
                    // A missing or unmatched profile name gives null.
                    val perfil = perfilStr?.let { s -> Profile.entries.find { it.name == s } }
                    // -1 marks a missing extra, and any negative count becomes null.
                    val conectados = intent?.getIntExtra("conectados", -1)
                        ?.takeIf { it >= 0 }
                    val entradas = intent?.getBooleanExtra("entradas", false) ?: false
                    vm.enableDemoMode(perfil, conectados, entradas)
                }
            }

            // Report the real NFC availability to the view model.
            LaunchedEffect(Unit) {
                // Runs once per composition; onResume reports again, which picks up NFC being
                // switched on while paused.
                vm.onNfcAvailability(readerController.isSupported(), readerController.isEnabled())
            }

            // Play every feedback event emitted by the view model. One
            // OperationFeedback per composition; released on dispose.
            val operationFeedback = remember { OperationFeedback(this@MainActivity) }
            DisposableEffect(operationFeedback) {
                onDispose { operationFeedback.release() }
            }
            // Keyed on vm, so collection restarts only if the view model instance changes.
            LaunchedEffect(vm) {
                vm.feedback.collect { event -> operationFeedback.play(event) }
            }

            CoinNfcTheme {
                MainScreen(activity = this@MainActivity, viewModel = vm, state = state)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-enable ReaderMode on resume
        readerController.enable(this)
        viewModel?.onNfcAvailability(
            readerController.isSupported(),
            readerController.isEnabled(),
        )
        // Re-assert foreground state and re-probe infrastructure.
        viewModel?.onForeground()
        viewModel?.probeInfrastructure()
    }

    override fun onPause() {
        super.onPause()
        // Disable ReaderMode on pause (even if the ViewModel is gone)
        readerController.disable(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        readerController.detach()
        // Clears the reference so later tag callbacks and lifecycle calls skip the view model.
        viewModel = null
    }
}
