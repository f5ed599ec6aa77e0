/*
 * Offers a game reset as a `() -> Unit` object bound to eleven state holders.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Has the same fields as PlayAgainAction, so both run the same reset on whichever state they are
 * given.
 */
private class UpperAtmosphereResetGameAction(
    private val meteors: SnapshotStateList<Meteor>,
    private val gamePhase: MutableState<GamePhase>,
    private val countdownValue: MutableIntState,
    private val timeRemaining: MutableIntState,
    private val shieldCharges: MutableIntState,
    private val shieldUsedCount: MutableIntState,
    private val score: MutableIntState,
    private val isNewHighScore: MutableState<Boolean>,
    private val playerX: MutableFloatState,
    private val meteorIdCounter: MutableIntState,
    private val isPaused: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The argument order must match resetGame's parameters. Several arguments share the type
     * MutableIntState, so swapping two of them would still compile.
     */
    override fun invoke() = resetGame(meteors, gamePhase, countdownValue, timeRemaining,
        shieldCharges, shieldUsedCount, score, isNewHighScore,
        playerX, meteorIdCounter, isPaused)
}
