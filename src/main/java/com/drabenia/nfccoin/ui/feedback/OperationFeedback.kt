/*
 * Plays a short tone and a vibration for each FeedbackEvent. play logs the event, then plays the
 * tone, then vibrates. The ToneGenerator is created on the first tone and cached, while the
 * vibrator is looked up once at construction. Hardware errors are caught, and a failing tone
 * releases the generator so a later event opens a new one. release() frees the generator; if play
 * is called afterwards, a new one is created.
 */
package com.drabenia.nfccoin.ui.feedback

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.annotation.RequiresApi
import com.drabenia.nfccoin.nfc.NfcLog

/**
 * Feedback inmediato para el operador: vibración y tono se generan localmente, y cualquier
 * fallo de hardware queda aislado sin interrumpir la operación.
 */
class OperationFeedback(context: Context) {
    private val appContext = context.applicationContext
    /**
     * This can be null, and then vibrate does nothing for the life of the object.
     */
    private val vibrator = resolveVibrator(appContext)

    /** Se abre bajo demanda. */
    @Volatile
    private var tones: ToneGenerator? = null

    fun play(event: FeedbackEvent) {
        NfcLog.d("Aviso al operador: $event")
        playTone(event)
        vibrate(event)
    }

    fun release() {
        runCatching { tones?.release() }
        tones = null
    }

    private fun playTone(event: FeedbackEvent) {
        // A failed open stores null, so each later event tries again. The early return leaves only
        // playTone, so play still vibrates.
        val generator = tones ?: run {
            val created = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, VOLUME) }
                .onFailure { NfcLog.w("No se pudo abrir el generador de tonos", it) }
                .getOrNull()
            tones = created
            created ?: return
        }
        val (pattern, durationMs) = when (event) {
            FeedbackEvent.SUCCESS -> ToneGenerator.TONE_PROP_ACK to 180
            FeedbackEvent.WARNING -> ToneGenerator.TONE_PROP_PROMPT to 260
            FeedbackEvent.FAILURE -> ToneGenerator.TONE_PROP_NACK to 420
        }
        // Releasing on failure drops the broken generator so the next event reopens it.
        runCatching { generator.startTone(pattern, durationMs) }
            .onFailure { release() }
    }

    /**
     * Skips when there is no vibrator. Exceptions from vibrating are swallowed without logging.
     */
    private fun vibrate(event: FeedbackEvent) {
        val motor = vibrator ?: return
        if (!motor.hasVibrator()) return
        runCatching {
            // In the pattern arrays the first value is a 0 ms delay, then on and off times
            // alternate, and -1 means no repeat. WARNING is two 45 ms pulses 90 ms apart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                motor.vibrate(effectFor(event))
            } else {
                @Suppress("DEPRECATION")
                when (event) {
                    FeedbackEvent.SUCCESS -> motor.vibrate(45L)
                    FeedbackEvent.WARNING -> motor.vibrate(longArrayOf(0, 45, 90, 45), -1)
                    FeedbackEvent.FAILURE -> motor.vibrate(longArrayOf(0, 90, 80, 90, 80, 160), -1)
                }
            }
        }
    }

    /**
     * These timings match the pre-O branch in vibrate, so both branches must be changed together.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun effectFor(event: FeedbackEvent): VibrationEffect = when (event) {
        FeedbackEvent.SUCCESS -> VibrationEffect.createOneShot(45L, VibrationEffect.DEFAULT_AMPLITUDE)
        FeedbackEvent.WARNING ->
            VibrationEffect.createWaveform(longArrayOf(0, 45, 90, 45), -1)
        FeedbackEvent.FAILURE ->
            VibrationEffect.createWaveform(longArrayOf(0, 90, 80, 90, 80, 160), -1)
    }

    private companion object {
        /**
         * ToneGenerator volume is on a 0–100 scale.
         */
        const val VOLUME = 90

        /**
         * On API 31 and later the default vibrator comes from VibratorManager. The safe casts give
         * null instead of throwing when the service is absent.
         */
        @Suppress("DEPRECATION")
        fun resolveVibrator(context: Context): Vibrator? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
    }
}
