/*
 * Wraps the optional AudioManager in an AudioManagerAdapter and forwards it, together with the
 * other arguments unchanged, to CommonUpperAtmosphereScreen.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.Composable
import com.zalmero.audio.AudioManager
import com.zalmero.audio.AudioManagerAdapter
import com.zalmero.data.SecretsManager

/**
 * Thin Android adapter — delegates to common implementation.
 */
@Composable
fun UpperAtmosphereScreen(
    onBack: () -> Unit,
    audioManager: AudioManager? = null,
    secretsManager: SecretsManager? = null,
    onScoreEvent: () -> Unit = {},
) {
    // When audioManager is null the let block is skipped, so the common screen receives a null
    // audioPlayer.
    val adapter = audioManager?.let { AudioManagerAdapter(it) }
    CommonUpperAtmosphereScreen(
        onBack = onBack,
        audioPlayer = adapter,
        secretsManager = secretsManager,
        onScoreEvent = onScoreEvent,
    )
}
