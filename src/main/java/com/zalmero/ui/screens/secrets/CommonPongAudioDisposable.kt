/*
 * Resumes normal music on the optional player when the Compose effect holding it is disposed; a
 * null player does nothing.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.DisposableEffectResult
import com.zalmero.audio.AudioPlayer

class CommonPongAudioDisposable(private val audioPlayer: AudioPlayer?) : DisposableEffectResult {
    override fun dispose() {
        audioPlayer?.resumeNormalMusic()
    }
}
