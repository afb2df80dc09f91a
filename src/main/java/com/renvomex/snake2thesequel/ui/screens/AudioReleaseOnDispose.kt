/*
 * Releases the given audio manager when Compose disposes an effect that returns this result, on
 * leaving composition or on key change.
 */
package com.renvomex.snake2thesequel.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.renvomex.snake2thesequel.audio.AudioManager

class AudioReleaseOnDispose(
    private val audioManager: AudioManager
) : DisposableEffectResult {
    override fun dispose() {
        audioManager.release()
    }
}
