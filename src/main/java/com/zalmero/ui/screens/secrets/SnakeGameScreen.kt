/*
 * Renders Snake on Android by passing the back, secrets and score arguments unchanged to
 * CommonSnakeGameScreen.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.Composable
import com.zalmero.audio.AudioManager
import com.zalmero.audio.AudioManagerAdapter
import com.zalmero.data.SecretsManager

/**
 * Snake game (Android shim for shared implementation)
 */
@Composable
fun SnakeGameScreen(
    onBack: () -> Unit,
    secretsManager: SecretsManager? = null,
    audioManager: AudioManager? = null,
    onScoreEvent: () -> Unit = {}
) {
    // Omitting audioManager leaves audioPlayer null; a given one is wrapped in AudioManagerAdapter
    // first.
    CommonSnakeGameScreen(
        onBack = onBack,
        secretsManager = secretsManager,
        audioPlayer = audioManager?.let { AudioManagerAdapter(it) },
        onScoreEvent = onScoreEvent
    )
}
