/*
 * Serializable game snapshot of score, move and time counters, mode, start flag, and the grid as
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
    val grid: List<List<SavedCell>>
)
