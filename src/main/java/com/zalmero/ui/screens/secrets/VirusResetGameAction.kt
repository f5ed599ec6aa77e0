/*
 * Starts a new game by clearing the score and the end-of-game flags, then filling the grid again.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zalmero.model.WeatherType

private class VirusResetGameAction(
    private val score: MutableIntState,
    private val isGameOver: MutableState<Boolean>,
    private val isNewHighScore: MutableState<Boolean>,
    private val grid: SnapshotStateList<List<WeatherType>>,
) : () -> Unit {
    /**
     * The high score is not changed, so a best result survives the reset; the flags are cleared
     * before the grid is rebuilt.
     */
    override fun invoke() {
        score.intValue = 0
        isGameOver.value = false
        isNewHighScore.value = false
        initGrid(grid)
    }
}
