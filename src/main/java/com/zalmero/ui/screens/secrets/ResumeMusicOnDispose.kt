package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.DisposableEffectResult
import com.zalmero.audio.AudioPlayer

/**
 * Resumes normal music on dispose, if an audio player is present.
 */
private class ResumeMusicOnDispose(private val audioPlayer: AudioPlayer?) : DisposableEffectResult {
    /**
     * Does nothing when no audio player was supplied.
     */
    override fun dispose() { audioPlayer?.resumeNormalMusic() }
}
