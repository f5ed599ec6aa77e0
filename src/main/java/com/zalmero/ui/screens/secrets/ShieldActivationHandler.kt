/*
 * Builds a remembered handler that activates the shield when invoked.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import com.zalmero.audio.AudioPlayer

/**
 * The lambda is keyed on all five inputs, so it is rebuilt only when one of them changes.
 */
@Composable
private fun rememberShieldActivationHandler(
    audioPlayer: AudioPlayer?,
    shieldCharges: MutableIntState,
    isShieldActive: MutableState<Boolean>,
    gamePhase: MutableState<GamePhase>,
    shieldUsedCount: MutableIntState,
): (Offset) -> Unit = remember(audioPlayer, shieldCharges, isShieldActive, gamePhase, shieldUsedCount) {
    {
        // The Offset argument is ignored; only the remembered inputs reach activateShield.
        activateShield(audioPlayer, shieldCharges, isShieldActive, gamePhase, shieldUsedCount)
    }
}
