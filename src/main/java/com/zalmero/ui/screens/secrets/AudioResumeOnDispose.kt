package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.DisposableEffectResult

import com.zalmero.audio.AudioPlayer

// Helper class for audio resume effect - implements DisposableEffectResult
class AudioResumeOnDispose(
    private val audioPlayer: AudioPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition. A null player makes disposal do nothing.
        audioPlayer?.resumeNormalMusic()
    }
}
