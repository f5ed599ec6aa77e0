/*
 * Clears the connected group around a tapped grid cell when it is big enough, and passes the
 * shared game state through to the removal step.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zalmero.audio.AudioPlayer
import com.zalmero.data.SecretsManager
import com.zalmero.model.WeatherType

private class ClearGroupAction(
    private val col: Int,
    private val row: Int,
    private val grid: SnapshotStateList<List<WeatherType>>,
    private val audioPlayer: AudioPlayer,
    private val onScoreEvent: () -> Unit,
    private val secretsManager: SecretsManager,
    private val score: MutableIntState,
    private val isGameOver: MutableState<Boolean>,
    private val isNewHighScore: MutableState<Boolean>,
    private val highScore: MutableState<Int>,
    private val highlightedGroup: MutableState<Set<Pair<Int, Int>>>,
) : () -> Unit {
    /**
     * Runs each time for one fixed cell, so the group is worked out from the grid as it is at tap
     * time, not when the action was built.
     */
    override fun invoke() {
        val group = findConnectedGroup(grid, col, row)
        // Groups of one cell are ignored, and the highlight is then left in place; a group of two
        // or more is removed.
        if (group.size >= 2) {
            removeGroup(grid, audioPlayer, onScoreEvent, secretsManager, score, isGameOver, isNewHighScore, highScore, group)
            // The highlight is cleared only after removal, so the removed cells are not left
            // marked.
            highlightedGroup.value = emptySet()
        }
    }
}
