/*
 * Serializable game snapshot of score, move and time counters, mode, start flag, blocks removed, and the grid as
 * nested SavedCell lists.
 */
package com.zalmero.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedGame(
    val score: Int,
    val moves: Int,
    val maxMoves: Int,
    val timeRemaining: Int,
    val targetScore: Int,
    val cascadeMultiplier: Int,
    val gameMode: String,
    val isGameStarted: Boolean,
    val grid: List<List<SavedCell>>,
    // ENDLESS is scored by the blocks removed; older saves without it read as 0.
    val blocksRemoved: Int = 0
)
