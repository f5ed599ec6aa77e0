package com.zalmero.viewmodel

import com.zalmero.engine.GridOperations
import com.zalmero.engine.HintEngine
import com.zalmero.engine.MatchFinder
import com.zalmero.model.GameMode
import com.zalmero.model.GameState
import com.zalmero.model.Position
import com.zalmero.model.SwapAnimation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * GameLogic class.
 * Contains all game mechanics and state management.
 */
class GameLogic(
    private val scope: CoroutineScope
) : GameViewModelInterface {
    
    private val _gameState = MutableStateFlow(GameState())
    override val gameState: StateFlow<GameState> = _gameState.asStateFlow()
    
    // Rain intensity (0.0 to 1.0)
    private val _rainIntensity = MutableStateFlow(0f)
    override val rainIntensity: StateFlow<Float> = _rainIntensity.asStateFlow()
    
    private var timerJob: Job? = null
    private var intensityDecayJob: Job? = null
    // A swap with its cascades, the delayed shuffle and the hint's clear, cancelled when a game
    // replaces the one that started them.
    private var swapJob: Job? = null
    private var shuffleJob: Job? = null
    private var hintJob: Job? = null
    
    companion object {
        private const val INTENSITY_DECAY_RATE = 0.020f  // Decrease per decay step
        private const val INTENSITY_DECAY_INTERVAL = 100L // update every 100ms
        private const val INTENSITY_SPIKE = 0.30f  // 30% boost on each score excitement
        
        const val SWAP_ANIMATION_DURATION = 200L
        const val DROP_ANIMATION_DURATION = 300L
        const val HINT_COST = 50
        const val HINT_DISPLAY_DURATION = 3000L
    }
    
    override fun startGame(mode: GameMode) {
        // Stop any existing timer, swap or shuffle
        stopTimer()
        swapJob?.cancel(); shuffleJob?.cancel()
        
        val grid = GridOperations.createInitialGrid()
        
        val timeLimit = if (mode == GameMode.TIMED) 120 else 0  // 2 minutes for timed mode
        val maxMoves = if (mode == GameMode.MOVES) 30 else 0  // 30 moves for moves mode
        val initialScore = if (mode == GameMode.ENDLESS) GameState.ENDLESS_START_TEMP else 0  // Start with 60 particles for Endless mode
        
        _gameState.value = GameState(
            grid = grid,
            gameMode = mode,

            timeRemaining = timeLimit,
            maxMoves = maxMoves,
            score = initialScore,
            isGameStarted = true
        )

        if (mode == GameMode.TIMED) {
            startTimer()
        } else if (mode == GameMode.ENDLESS) {
            startEndlessTimer()
        }
    }
    
    override fun onCellClick(position: Position) {
        val state = _gameState.value
        if (!state.isGameStarted || state.isGameOver || state.isProcessingMatches) {
            return
        }
        
        val selected = state.selectedCell
        if (selected == null) {
            // First selection
            _gameState.update { it.copy(selectedCell = position) }
        } else if (selected == position) {
            // Deselect
            _gameState.update { it.copy(selectedCell = null) }
        } else if (position.isAdjacentTo(selected)) {
            // Adjacent - attempt swap
            attemptSwap(selected, position)
        } else {
            // Non-adjacent - new selection
            _gameState.update { it.copy(selectedCell = position) }
        }
    }
    
    override fun onSwapGesture(pos1: Position, pos2: Position) {
        val state = _gameState.value
        if (!state.isGameStarted || state.isGameOver || state.isProcessingMatches) {
            return
        }
        
        if (pos1.isAdjacentTo(pos2)) {
            attemptSwap(pos1, pos2)
        }
    }
    
    override fun showHint() {
        val state = _gameState.value
        if (!state.isGameStarted || state.isGameOver || state.isProcessingMatches) {
            return
        }
        
        // Clear previous hint
        _gameState.update { it.copy(hintPositions = null) }

        // Looks for a hint on the state read before the clear; the cost is only charged when a
        // hint exists.
        val hint = HintEngine.findHint(state.grid)
        if (hint != null) {
            // Deduct 50 particles (minimum 0)
            val newScore = max(0, state.score - HINT_COST)
            
            _gameState.update {
                it.copy(
                    score = newScore,
                    hintPositions = hint.pos1 to hint.pos2,
                    hintsUsed = it.hintsUsed + 1
                )
            }
            
            // Endless ends when the hint's cost takes the particles to 0
            checkGameState()
            
            // Clear hint after 3 seconds; a newer hint keeps its own full 3 seconds
            hintJob?.cancel()
            hintJob = scope.launch {
                delay(HINT_DISPLAY_DURATION)
                _gameState.update { it.copy(hintPositions = null) }
            }
        }
    }
    
    override fun clearHint() {
        _gameState.update { it.copy(hintPositions = null) }
    }
    
    private fun attemptSwap(pos1: Position, pos2: Position) {
        swapJob = scope.launch {
            _gameState.update { 
                it.copy(
                    selectedCell = null,
                    isProcessingMatches = true,
                    swapAnimation = SwapAnimation(pos1, pos2)
                )
            }
            
            delay(SWAP_ANIMATION_DURATION)
            // The swap uses the grid at the moment the animation ends, not the one seen when the
            // click arrived.
            val grid = GridOperations.swapCells(_gameState.value.grid, pos1, pos2)
            _gameState.update { it.copy(grid = grid, swapAnimation = null) }
            
            // Check if swap creates match
            val matches = MatchFinder.findAllMatches(grid)
            
            // A swap that makes no match is undone with a second animation and costs no move.
            if (matches.isEmpty()) {
                // Invalid swap - swap back
                _gameState.update { it.copy(swapAnimation = SwapAnimation(pos1, pos2)) }
                delay(SWAP_ANIMATION_DURATION)
                val swappedBack = GridOperations.swapCells(grid, pos1, pos2)
                _gameState.update { 
                    it.copy(grid = swappedBack, isProcessingMatches = false, swapAnimation = null)
                }
            } else {
                // Valid swap - count the move
                _gameState.update { 
                    it.copy(
                        moves = it.moves + 1
                    )
                }
                processMatches()
            }
        }
    }
    
    // Gradually decrease existing rain intensity
    private fun startIntensityDecay() {
        // Don't start new decay job if one is already running
        if (intensityDecayJob?.isActive == true) return
        
        // Stops by itself once intensity hits 0; a new spike while it runs just raises the value
        // it keeps decaying. With rate 0.02 every 100 ms, a full 1.0 fades in about 5 seconds.
        intensityDecayJob = scope.launch {
            // Keep decaying until intensity reaches 0
            while (_rainIntensity.value > 0f) {
                delay(INTENSITY_DECAY_INTERVAL)
                _rainIntensity.update { current ->
                    (current - INTENSITY_DECAY_RATE).coerceAtLeast(0f)
                }
            }
        }
    }

    // Raise rain intensity when scoring
    override fun triggerScoreExcitement() {
        val currentIntensity = _rainIntensity.value
        // Each spike adds 0.3, capped at 1.0: from 0.8 it goes to 1.0, not 1.1.
        val newIntensity = (currentIntensity + INTENSITY_SPIKE).coerceAtMost(1f)
        _rainIntensity.value = newIntensity
        startIntensityDecay()
    }
    
    /**
     * Runs cascades until the grid has no matches. Each pass clears, scores, lets the display
     * hold, adds specials, then drops and refills; the refilled grid is rescanned, so new matches
     * chain with a higher cascadeLevel. isProcessingMatches stays true for the whole loop and is
     * only cleared after it ends.
     */
    private suspend fun processMatches() {
        var cascadeLevel = 1
        
        while (true) {
            val state = _gameState.value
            val matches = MatchFinder.findAllMatches(state.grid)
            if (matches.isEmpty()) break
            
            // Calculate total match cells
            val totalMatchCells = matches.sumOf { it.size }
            
            // Remove matched cells from grid
            val (gridAfterRemoval, points) = GridOperations.removeMatches(state.grid, matches)
            
            // Later cascades multiply points: 12 base points on the third pass score 36. Endless
            // mode ignores this and counts cells instead.
            val matchPoints = cascadeLevel * points
            
            // Update score together with the cleared grid
            _gameState.update { 
                // Endless mode: add match cell count (capped at 99)
                // Other modes: add to score as usual
                val newScore = when (it.gameMode) {
                    // In Endless the score is the particle count, so a 5-cell match at 97 gives
                    // 99, not 102.
                    GameMode.ENDLESS -> minOf(it.score + totalMatchCells, 99)  // Cap at 99
                    else -> it.score + matchPoints
                }
                
                it.copy(
                    grid = gridAfterRemoval,
                    score = newScore,
                    cascadeMultiplier = cascadeLevel,
                    lastMatchCount = totalMatchCells,  // Store total cells matched for display
                    blocksRemoved = it.blocksRemoved + totalMatchCells
                )
            }
            triggerScoreExcitement()
            
            delay(DROP_ANIMATION_DURATION)  // Hold the score display for animation
            
            // Create special blocks for 4+ matches (AFTER score is saved)
            var gridWithSpecial = _gameState.value.grid  // Get current grid with score
            // Only 4+ matches become specials; each is applied to the grid returned by the
            // previous one, so several specials can land in one pass.
            val fourPlusMatches = matches.filter { it.size >= 4 }
            for (match in fourPlusMatches) {
                gridWithSpecial = GridOperations.createSpecialCell(gridWithSpecial, match)
            }
            
            // NOW drop and refill - score and blocks are already set
            val finalGrid = GridOperations.dropAndFill(gridWithSpecial)
            
            _gameState.update {
                it.copy(grid = finalGrid)
            }
            
            delay(400)  // Animation time
            
            cascadeLevel++
        }
        
        // All cascades complete
        checkGameState()
        
        _gameState.update { 
            it.copy(
                cascadeMultiplier = 1,
                isProcessingMatches = false
            )
        }
    }
    
    
    /**
     * Runs after all cascades, on the settled grid, and after a hint's cost, so game-over and
     * no-move checks never see a half-filled board.
     */
    private fun checkGameState() {
        val state = _gameState.value
        
        // Check game over conditions based on mode
        val gameOver = when (state.gameMode) {
            GameMode.TIMED -> {
                state.timeRemaining <= 0
            }
            GameMode.MOVES -> {
                // Counts only matching swaps, so 30 in MOVES mode means 30 successful moves.
                state.moves >= state.maxMoves
            }
            GameMode.ENDLESS -> {
                // Endless ends on 0 particles; match points raise it and the endless timer and
                // hints lower it.
                state.score <= 0  // Game over when score reaches 0
            }
        }
        
        if (gameOver) {
            stopTimer()
            _gameState.update { it.copy(isGameOver = true) }
        } else {
            // Check if there are valid moves
            val hasMoves = MatchFinder.hasValidMoves(state.grid)
            
            if (!hasMoves) {
                // Shuffle board
                shuffleJob = scope.launch {
                    // The shuffle waits 500 ms and is cancelled if the game is started, reset or
                    // reloaded meanwhile.
                    delay(500)
                    // Shuffles the grid captured when checking, not the state current after the
                    // delay.
                    val shuffledGrid = GridOperations.shuffleGrid(state.grid)
                    _gameState.update { it.copy(grid = shuffledGrid) }
                }
            }
        }
    }
    
    private fun startTimer() {
        timerJob = scope.launch {
            // Checks the loop condition before waiting, so the last tick happens one second after
            // timeRemaining reaches 1.
            while (_gameState.value.timeRemaining > 0 && !_gameState.value.isGameOver) {
                delay(1000)
                _gameState.update { 
                    val newTime = it.timeRemaining - 1
                    it.copy(
                        timeRemaining = newTime,
                        isGameOver = newTime <= 0
                    )
                }
            }
        }
    }
    
    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }
    
    private fun startEndlessTimer() {
        timerJob = scope.launch {
            // Only an unpaused game loses particles, but pauseGame cancels this job anyway, so the
            // isPaused check only matters if the job outlives a pause.
            while (_gameState.value.score > 0 && !_gameState.value.isGameOver) {
                delay(2000)  // 1 particle dropped every 2 seconds
                
                // Only drop particle if game is not paused
                if (!_gameState.value.isPaused) {
                    _gameState.update { 
                        val newScore = it.score - 1
                        it.copy(
                            score = newScore,
                            isGameOver = newScore <= 0  // Game over if score drops to 0
                        )
                    }
                }
            }
        }
    }
    
    override fun pauseGame() {
        _gameState.update { it.copy(isPaused = true) }
        // Cancels without clearing timerJob; resumeGame starts a fresh job and overwrites it.
        timerJob?.cancel()
    }
    
    /**
     * Calling resume without a prior pause starts a second timer while the first still runs, so
     * the clock then ticks twice as fast.
     */
    override fun resumeGame() {
        _gameState.update { it.copy(isPaused = false) }
        // Restart timer for the current mode if game is not over
        val state = _gameState.value
        if (!state.isGameOver) {
            when (state.gameMode) {
                GameMode.TIMED -> startTimer()
                GameMode.ENDLESS -> startEndlessTimer()
                GameMode.MOVES -> { /* Moves mode has no timer */ }
            }
        }
    }
    
    override fun loadGame(savedState: GameState) {
        // Stop any existing timers, swap or shuffle
        stopTimer()
        swapJob?.cancel(); shuffleJob?.cancel()
        
        // Load the saved state
        _gameState.value = savedState
        
        // Restart the appropriate timer based on game mode
        if (savedState.isGameStarted && !savedState.isGameOver && !savedState.isPaused) {
            // A saved game resumes its clock from the saved timeRemaining or score; a game saved
            // while paused stays paused, and resumeGame starts its clock.
            when (savedState.gameMode) {
                GameMode.TIMED -> startTimer()
                GameMode.ENDLESS -> startEndlessTimer()
                GameMode.MOVES -> { /* Moves mode doesn't use timer */ }
            }
        }
    }
    
    override fun resetGame() {
        // Stop any running timers, swap or shuffle
        stopTimer()
        swapJob?.cancel(); shuffleJob?.cancel()
        
        // Reset to initial state
        _gameState.value = GameState()
    }
    
    /**
     * Stops the timer and the rain decay; hint clears and shuffles launched on the scope are not
     * cancelled here.
     */
    fun cleanup() {
        stopTimer()
        intensityDecayJob?.cancel()
    }
}
