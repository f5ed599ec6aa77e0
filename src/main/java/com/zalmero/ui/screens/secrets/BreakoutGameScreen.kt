/*
 * Adapts an optional AudioManager into the player type the shared breakout screen takes, then
 * delegates to that screen.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.Composable
import com.zalmero.audio.AudioManager
import com.zalmero.audio.AudioManagerAdapter
import com.zalmero.data.SecretsManager

/**
 * Wrapper around [CommonBreakoutGameScreen].
 * Wraps the given [AudioManager] in an [AudioManagerAdapter] before
 * passing it on.
 */
@Composable
fun BreakoutGameScreen(
    onBack: () -> Unit,
    audioManager: AudioManager? = null,
    secretsManager: SecretsManager? = null,
    onScoreEvent: () -> Unit = {}
) {
    // A null manager gives a null player, not an adapter.
    val audioPlayer = if (audioManager != null) AudioManagerAdapter(audioManager) else null
    // Other arguments pass through unchanged, defaults included.
    CommonBreakoutGameScreen(
        onBack = onBack,
        audioPlayer = audioPlayer,
        secretsManager = secretsManager,
        onScoreEvent = onScoreEvent,
    )
}
