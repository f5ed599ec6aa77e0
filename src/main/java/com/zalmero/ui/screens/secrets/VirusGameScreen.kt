/*
 * Forwards its arguments to CommonVirusGameScreen, turning an optional AudioManager into the
 * AudioManagerAdapter that the common screen takes as audioPlayer.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.Composable
import com.zalmero.audio.AudioManager
import com.zalmero.audio.AudioManagerAdapter
import com.zalmero.data.SecretsManager

/**
 * Thin Android adapter -- delegates to common implementation.
 */
@Composable
fun VirusGameScreen(
    onBack: () -> Unit,
    audioManager: AudioManager? = null,
    secretsManager: SecretsManager? = null,
    onScoreEvent: () -> Unit = {},
) {
    // Nothing remembers this value, so a new adapter is built on each recomposition; a null
    // audioManager gives a null audioPlayer.
    val adapter = audioManager?.let { AudioManagerAdapter(it) }
    CommonVirusGameScreen(
        onBack = onBack,
        audioPlayer = adapter,
        secretsManager = secretsManager,
        onScoreEvent = onScoreEvent,
    )
}
