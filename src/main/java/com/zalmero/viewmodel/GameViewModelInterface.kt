package com.zalmero.viewmodel

import com.zalmero.model.GameMode
import com.zalmero.model.GameState
import com.zalmero.model.Position
import kotlinx.coroutines.flow.StateFlow

/**
 * The interface that the game ViewModel exposes.
 */
interface GameViewModelInterface {

    /** Game state flow, for the UI layer to collect */
    val gameState: StateFlow<GameState>

    /** Rain intensity flow */
    val rainIntensity: StateFlow<Float>

    /** Starts a new game in the given mode */
    fun startGame(mode: GameMode)

    /** Handles a cell tap */
    fun onCellClick(position: Position)

    /** Handles a swipe swap gesture between two positions */
    fun onSwapGesture(pos1: Position, pos2: Position)

    /** Pauses the game */
    fun pauseGame()

    /** Resumes the game */
    fun resumeGame()

    /** Loads a game from a saved state */
    fun loadGame(savedState: GameState)

    /** Shows a hint */
    fun showHint()

    /** Clears the hint */
    fun clearHint()

    /** Triggers the score excitement effect */
    fun triggerScoreExcitement()

    /** Resets the game */
    fun resetGame()
}
