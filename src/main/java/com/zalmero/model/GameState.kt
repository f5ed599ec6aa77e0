/*
 * Holds one immutable snapshot of a match-three game: grid, score, moves, timer, hints and
 * animation state. It also decides win and loss for the current game mode.
 */
package com.zalmero.model

data class GameState(
    val grid: List<List<GridCell>> = emptyList(),
    val score: Int = 0,
    val moves: Int = 0,
    val maxMoves: Int = 30,
    val timeRemaining: Int = 120,
    val targetScore: Int = 5000,
    val cascadeMultiplier: Int = 1,
    val gameMode: GameMode = GameMode.TIMED,
    val selectedCell: Position? = null,
    val isGameOver: Boolean = false,
    val isGameStarted: Boolean = false,
    val isProcessingMatches: Boolean = false,
    val lastMatchCount: Int = 0,
    val blocksRemoved: Int = 0,
    val swapAnimation: SwapAnimation? = null,
    val droppingCells: Set<String> = emptySet(),
    val isPaused: Boolean = false,
    val hintPositions: Pair<Position, Position>? = null,
    val hintsUsed: Int = 0
) {
    /**
     * rows and cols come from GRID_SIZE, not from grid, so isValidPosition accepts 0 to 7 even
     * while grid is still empty.
     */
    val rows: Int get() = GRID_SIZE
    val cols: Int get() = GRID_SIZE

    fun getCell(row: Int, col: Int): GridCell? {
        // Returns null for any index outside the stored grid instead of throwing.
        return grid.getOrNull(row)?.getOrNull(col)
    }

    fun isValidPosition(row: Int, col: Int): Boolean {
        return row in 0 until rows && col in 0 until cols
    }

    fun isGameWon(): Boolean {
        return when (gameMode) {
            GameMode.TIMED -> false
            // Only MOVES can be won by this check.
            GameMode.MOVES -> score >= targetScore
            GameMode.ENDLESS -> false
        }
    }

    fun isGameLost(): Boolean {
        return when (gameMode) {
            GameMode.TIMED -> timeRemaining <= 0
            // With maxMoves 30 and targetScore 5000, reaching 30 moves at 4999 points is a loss.
            // At 5000 points the same state counts as a win instead.
            GameMode.MOVES -> moves >= maxMoves && score < targetScore
            // A started ENDLESS game is lost once score drops to zero or lower; startGame begins it
            // at ENDLESS_START_TEMP, so the default score of 0 is no loss before the start.
            GameMode.ENDLESS -> isGameStarted && score <= 0
        }
    }

    companion object {
        const val GRID_SIZE = 8
        const val MATCH_3_SCORE = 50
        const val MATCH_4_SCORE = 150
        const val MATCH_5_SCORE = 300
        const val CASCADE_MULTIPLIER = 2
        const val ENDLESS_START_TEMP = 60
    }
}
