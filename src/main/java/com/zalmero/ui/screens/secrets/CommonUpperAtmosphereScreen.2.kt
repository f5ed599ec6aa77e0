package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zalmero.audio.AudioPlayer
import com.zalmero.audio.SoundEffect

// Spends a shield charge, only while playing and when no shield is already up.
private fun activateShield(
    audioPlayer: AudioPlayer?,
    shieldCharges: Int,
    isShieldActive: Boolean,
    gamePhase: GamePhase,
    shieldUsedCount: Int,
    setShieldCharges: (Int) -> Unit,
    setShieldUsedCount: (Int) -> Unit,
    setIsShieldActive: (Boolean) -> Unit
) {
    if (shieldCharges > 0 && !isShieldActive && gamePhase == GamePhase.PLAYING) {
        // The new values are computed from the arguments, not re-read, so callers must pass
        // current state or a stale count overwrites a newer one.
        setShieldCharges(shieldCharges - 1)
        setShieldUsedCount(shieldUsedCount + 1) // Track usage.
        setIsShieldActive(true)
        audioPlayer?.playSound(SoundEffect.GAME_CLICK)
    }
}

/**
 * Restarts in COUNTDOWN rather than PLAYING, so activateShield ignores presses until the countdown
 * hands over.
 */
private fun resetGame(
    setGamePhase: (GamePhase) -> Unit,
    setCountdownValue: (Int) -> Unit,
    setTimeRemaining: (Int) -> Unit,
    setShieldCharges: (Int) -> Unit,
    setShieldUsedCount: (Int) -> Unit,
    setScore: (Int) -> Unit,
    setIsNewHighScore: (Boolean) -> Unit,
    setPlayerX: (Float) -> Unit,
    meteors: SnapshotStateList<Meteor>,
    setMeteorIdCounter: (Int) -> Unit,
    setIsPaused: (Boolean) -> Unit
) {
    setGamePhase(GamePhase.COUNTDOWN)
    setCountdownValue(3)
    setTimeRemaining(45)
    setShieldCharges(3)
    setShieldUsedCount(0) // Reset usage.
    setScore(0)
    setIsNewHighScore(false)
    setPlayerX(0.5f)
    meteors.clear()
    // Restarting ids is only safe because the list was emptied just above, so meteor ids stay
    // unique within one round.
    setMeteorIdCounter(0)
    setIsPaused(false)
}
