/*
 * Exposes the developer room screen and hands all of its work to the shared implementation.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.Composable

import com.zalmero.audio.AudioManager
import com.zalmero.audio.AudioManagerAdapter
import com.zalmero.data.SecretsManager

@Composable
fun DeveloperRoomScreen(
    onBack: () -> Unit,
    audioManager: AudioManager? = null,
    secretsManager: SecretsManager? = null,
    onNavigateToVirus: () -> Unit = {},
) {
    CommonDeveloperRoomScreen(
        onBack = onBack,
        audioPlayer = audioManager?.let(::AudioManagerAdapter),
        secretsManager = secretsManager,
        onNavigateToVirus = onNavigateToVirus,
    )
}
