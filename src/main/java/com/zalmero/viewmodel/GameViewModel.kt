package com.zalmero.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalmero.data.SecretsManager
import com.zalmero.engine.GridOperations
import com.zalmero.engine.HintEngine
import com.zalmero.engine.MatchFinder
import com.zalmero.model.GameMode
import com.zalmero.model.GameState
import com.zalmero.model.Position
import com.zalmero.model.SwapAnimation
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(private val secretsManager: SecretsManager? = null) : ViewModel(), GameViewModelInterface {
    
    companion object {
        const val SWAP_ANIMATION_DURATION = 200L
        const val DROP_ANIMATION_DURATION = 300L
        const val HINT_COST = 50
        const val HINT_DISPLAY_DURATION = 3000L
        
        // Intensity decay constants (Rainy Day style)
        private const val INTENSITY_DECAY_RATE = 0.02f // How fast intensity decays
        private const val INTENSITY_DECAY_INTERVAL = 100L // Decay tick interval in ms
        private const val INTENSITY_SPIKE = 0.3f // Intensity added per score excitement
    }
    
    private val _gameState = MutableStateFlow(GameState())
    override val gameState: StateFlow<GameState> = _gameState.asStateFlow()
    
    // Separate intensity state for Rainy Day effect
    private val _rainIntensity = MutableStateFlow(0f)
    override val rainIntensity: StateFlow<Float> = _rainIntensity.asStateFlow()
    
    private var timerJob: Job? = null
    private var intensityDecayJob: Job? = null
    // A swap with its cascades, the delayed shuffle and the hint's clear, cancelled when a game
    // replaces the one that started them.
    private var swapJob: Job? = null
    private var shuffleJob: Job? = null
    private var hintJob: Job? = null
    
    override fun startGame(mode: GameMode) {
        // Cancels any countdown, swap or shuffle left over from a previous game before the new
        // state replaces it.
        stopTimer()
        swapJob?.cancel(); shuffleJob?.cancel()
        val newGrid = GridOperations.createInitialGrid()
        
        // Only TIMED uses a clock and only MOVES uses a move limit. Zero means the mode does not
        // use that value.
        val time = if (mode == GameMode.TIMED) 120 else 0
        val movesLimit = if (mode == GameMode.MOVES) 30 else 0
        // ENDLESS needs a positive starting score, because a score of 0 ends it.
        val initialScore = if (mode == GameMode.ENDLESS) GameState.ENDLESS_START_TEMP else 0
        
        _gameState.value = GameState(
            grid = newGrid,
            score = initialScore,
            timeRemaining = time,
            maxMoves = movesLimit,
            gameMode = mode,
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
        // Clicks are ignored before start, after game over, and while a swap or cascade is
        // running.
        if (!state.isGameStarted || state.isGameOver || state.isProcessingMatches) return
        
        val selected = state.selectedCell
        
        if (selected == null) {
            // First click - select cell
            _gameState.update { it.copy(selectedCell = position) }
        } else {
            // Second click - attempt swap or deselect
            when {
                // Clicked same cell - deselect
                selected == position -> {
                    _gameState.update { it.copy(selectedCell = null) }
                }
                // Clicked adjacent cell - attempt swap
                position.isAdjacentTo(selected) -> {
                    attemptSwap(selected, position)
                }
                // Clicked non-adjacent - select new cell
                else -> {
                    // A non-adjacent second click moves the selection instead of swapping.
                    _gameState.update { it.copy(selectedCell = position) }
                }
            }
        }
    }
    
    /**
     * Called when a swipe gesture occurs on an adjacent cell.
     * Directly attempts the swap without requiring prior selection.
     */
    override fun onSwapGesture(pos1: Position, pos2: Position) {
        val state = _gameState.value
        if (!state.isGameStarted || state.isGameOver || state.isProcessingMatches) return
        
        // Verify positions are adjacent before attempting swap
        if (pos1.isAdjacentTo(pos2)) {
            // Clear any existing selection and animate the swap
            attemptSwap(pos1, pos2)
        }
    }
    
    override fun showHint() {
        val state = _gameState.value
        if (!state.isGameStarted || state.isGameOver || state.isProcessingMatches) return
        
        // Clear any existing hint first
        _gameState.update { it.copy(hintPositions = null) }
        
        // Find a valid hint
        val hint = HintEngine.findHint(state.grid)
        // When no hint exists, the score and hint count stay unchanged.
        if (hint != null) {
            // Deduct score when hint is used (minimum 0)
            val newScore = maxOf(0, state.score - HINT_COST)
            _gameState.update { 
                it.copy(
                    score = newScore,
                    hintPositions = Pair(hint.pos1, hint.pos2),
                    hintsUsed = it.hintsUsed + 1
                ) 
            }
            
            // ENDLESS ends when the hint's cost takes the score to 0.
            checkGameState()
            
            // Auto-clear hint after display duration; a newer hint keeps its own full duration.
            hintJob?.cancel()
            hintJob = viewModelScope.launch {
                // The hint is cleared after 3 seconds whether or not the player acted on it.
                delay(HINT_DISPLAY_DURATION)
                _gameState.update { it.copy(hintPositions = null) }
            }
        }
    }
    
    override fun clearHint() {
        _gameState.update { it.copy(hintPositions = null) }
    }
    
    private fun attemptSwap(pos1: Position, pos2: Position) {
        swapJob = viewModelScope.launch {
            // Clear selection, lock input and start the swap animation
            _gameState.update { 
                it.copy(
                    selectedCell = null,
                    isProcessingMatches = true,
                    swapAnimation = SwapAnimation(pos1, pos2)
                ) 
            }
            
            // Animate swap
            delay(SWAP_ANIMATION_DURATION)
            
            // Perform swap
            val swappedGrid = GridOperations.swapCells(_gameState.value.grid, pos1, pos2)
            
            _gameState.update { 
                it.copy(
                    grid = swappedGrid,
                    swapAnimation = null
                ) 
            }
            
            // Check for matches
            val foundMatches = MatchFinder.findAllMatches(swappedGrid)
            
            // A swap that forms no match is animated again and swapped back. The move count stays
            // unchanged, and input unlocks in the same update.
            if (foundMatches.isEmpty()) {
                // No matches - swap back
                _gameState.update { 
                    it.copy(swapAnimation = SwapAnimation(pos1, pos2))
                }
                delay(SWAP_ANIMATION_DURATION)
                
                val revertedGrid = GridOperations.swapCells(swappedGrid, pos1, pos2)
                _gameState.update { 
                    it.copy(
                        grid = revertedGrid,
                        swapAnimation = null,
                        isProcessingMatches = false
                    ) 
                }
            } else {
                // Valid move - increment move counter and process cascades
                _gameState.update { it.copy(moves = it.moves + 1) }
                // Input stays locked through every cascade. processMatches releases it when no
                // matches remain.
                processMatches()
            }
        }
    }
    
    /**
     * Rainy Day Effect: Increases rain intensity when scoring excitement occurs.
     * Called when player scores points or triggers score-based events.
     */
    override fun triggerScoreExcitement() {
        // Add a spike to the intensity (capped at 1.0)
        val currentIntensity = _rainIntensity.value
        // Spikes add 0.3 each, so the fourth spike in quick succession hits the 1.0 cap.
        val newIntensity = (currentIntensity + INTENSITY_SPIKE).coerceAtMost(1f)
        _rainIntensity.value = newIntensity
        
        // Start decay if not already running
        startIntensityDecay()
    }
    
    /**
     * Starts the intensity decay coroutine that gradually reduces rain intensity.
     * This creates the "clearing skies" effect after exciting gameplay moments.
     */
    private fun startIntensityDecay() {
        // Keeps a single decay loop. Repeated spikes only raise the value this loop is already
        // lowering.
        if (intensityDecayJob?.isActive == true) return
        
        intensityDecayJob = viewModelScope.launch {
            // Each 100 ms tick removes 0.02. One 0.3 spike fades in 15 ticks (1.5 s), and full
            // intensity 1.0 fades in 50 ticks (5 s). The loop stops on its own once intensity
            // reaches 0.
            while (_rainIntensity.value > 0f) {
                delay(INTENSITY_DECAY_INTERVAL)
                _rainIntensity.update { 
                    (it - INTENSITY_DECAY_RATE).coerceAtLeast(0f) 
                }
            }
        }
    }
    
    private suspend fun processMatches() {
        // Starts at 1 so the match made by the player's own swap is not multiplied.
        var cascadeLevel = 1
        
        while (true) {
            val currentState = _gameState.value
            val foundMatches = MatchFinder.findAllMatches(currentState.grid)
            
            // The loop ends only when a scan finds no matches. The win/lose check therefore runs
            // on a settled grid.
            if (foundMatches.isEmpty()) break
            
            // A match across a whole 8-cell row earns the achievement.
            if (foundMatches.any { it.isHorizontal && it.size == 8 }) {
                secretsManager?.recordAchievement(SecretsManager.ACHIEVEMENT_MATCH_8_ROW)
            }
            
            // Remove matches and update score
            val (removedGrid, points) = GridOperations.removeMatches(currentState.grid, foundMatches)
            // A special cell in a match goes off, clearing its extra cells along with the match.
            val newGrid = foundMatches.flatMap { it.positions }.distinct().fold(removedGrid, GridOperations::activateSpecial)
            
            // Calculate total score with cascade multiplier
            // Each cascade step multiplies its points by its level. For example, 30 points cleared
            // on the third cascade scores 90.
            val finalPoints = points * cascadeLevel
            
            // Count total matched cells
            val matchedCount = foundMatches.sumOf { it.size }
            
            _gameState.update { 
                // ENDLESS mode: add 1 point per matched cell, capped at 99
                // Other modes: normal score calculation with cascade multiplier
                val newScore = if (it.gameMode == GameMode.ENDLESS) {
                    // Add +1 point for each matched cell, capped at 99
                    (it.score + matchedCount).coerceAtMost(99)
                } else {
                    it.score + finalPoints
                }
                
                it.copy(
                    grid = newGrid,
                    score = newScore,
                    cascadeMultiplier = cascadeLevel,
                    lastMatchCount = matchedCount,
                    blocksRemoved = it.blocksRemoved + matchedCount
                )
            }
            
            // Trigger score excitement for Rainy Day intensity boost
            triggerScoreExcitement()
            
            delay(DROP_ANIMATION_DURATION)
            
            // Read the grid state after clearing
            var afterClearGrid = _gameState.value.grid
            
            // Create special cells for 4+ matches
            val matchesToConvert = foundMatches.filter { it.size >= 4 }
            
            for (match in matchesToConvert) {
                // Special cells are written into the cleared grid before dropAndFill, so they fall
                // along with the surviving cells. Only matches of 4 or more cells are converted.
                afterClearGrid = GridOperations.createSpecialCell(afterClearGrid, match)
            }
            
            // Drop and fill
            val droppedGrid = GridOperations.dropAndFill(afterClearGrid)
            
            _gameState.update { 
                it.copy(
                    grid = droppedGrid
                ) 
            }
            
            // Gives the drop time to show before the grid is scanned again for cascade matches.
            delay(400)
            cascadeLevel++
        }
        
        // Check win/lose conditions
        checkGameState()
        
        _gameState.update { 
            // cascadeLevel returns to 1 only after the whole chain ends, so the UI can show the
            // deepest level reached while processing.
            it.copy(isProcessingMatches = false, cascadeMultiplier = 1) 
        }
    }

    
    private fun checkGameState() {
        val state = _gameState.value
        
        // Check lose conditions based on game mode
        val isGameOver = when (state.gameMode) {
            GameMode.TIMED -> state.timeRemaining <= 0
            // Moves only increase on swaps that produced a match. In MOVES mode the game ends once
            // 30 successful swaps have been made.
            GameMode.MOVES -> state.moves >= state.maxMoves
            // ENDLESS ends when the score has dropped to 0 or below.
            GameMode.ENDLESS -> state.score <= 0
        }
        
        if (isGameOver) {
            stopTimer()
            _gameState.update { it.copy(isGameOver = true) }
            return
        }
        
        // Check for deadlock (no valid moves)
        if (!MatchFinder.hasValidMoves(state.grid)) {
            // Auto-shuffle
            shuffleJob = viewModelScope.launch {
                delay(500)
                val shuffledGrid = GridOperations.shuffleGrid(state.grid)
                _gameState.update { it.copy(grid = shuffledGrid) }
            }
        }
    }
    
    private fun startTimer() {
        timerJob = viewModelScope.launch {
            // Ticks once per second while time remains and the game is running. A TIMED game
            // starts at 120, so it lasts about two minutes. The tick that reaches zero also sets
            // isGameOver, so the loop exits without waiting for checkGameState.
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
        timerJob = viewModelScope.launch {
            // ENDLESS treats score as a countdown. Starting at 60 and losing 1 point every 2
            // seconds, an idle game ends after about 120 seconds. Matches push the score back up,
            // to at most 99.
            while (_gameState.value.score > 0 && !_gameState.value.isGameOver) {
                delay(2000) // Decay 1 point every 2 seconds
                // While paused, the loop keeps sleeping but leaves the score untouched.
                if (!_gameState.value.isPaused) {
                     _gameState.update { 
                        val newScore = it.score - 1
                        it.copy(
                            score = newScore,
                            isGameOver = newScore <= 0
                        )
                    }
                }
            }
        }
    }
    
    override fun pauseGame() {
        _gameState.update { it.copy(isPaused = true) }
        timerJob?.cancel()
    }
    
    override fun resumeGame() {
        _gameState.update { it.copy(isPaused = false) }
        // Restart appropriate timer
        val state = _gameState.value
        if (!state.isGameOver) {
            when (state.gameMode) {
                GameMode.TIMED -> startTimer()
                GameMode.ENDLESS -> startEndlessTimer()
                else -> {}
            }
        }
    }
    
    override fun loadGame(savedState: GameState) {
        stopTimer()
        swapJob?.cancel(); shuffleJob?.cancel()
        // The saved state replaces the current one as is. Only TIMED and ENDLESS restart a
        // countdown, and only for a started game that is neither over nor paused (resumeGame
        // starts it then).
        _gameState.value = savedState
        
        // Restart timer if game is active, not over and not paused
        if (savedState.isGameStarted && !savedState.isGameOver && !savedState.isPaused) {
            when (savedState.gameMode) {
                GameMode.TIMED -> startTimer()
                GameMode.ENDLESS -> startEndlessTimer()
                else -> {}
            }
        }
    }
    
    override fun resetGame() {
        stopTimer()
        swapJob?.cancel(); shuffleJob?.cancel()
        // A default GameState is not started, so click, swipe and hint input are ignored until
        // startGame runs.
        _gameState.value = GameState() // Reset to the default, not-started state
    }
    
    override fun onCleared() {
        super.onCleared()
        stopTimer()
        // The decay job is separate from timerJob and has to be cancelled on its own.
        intensityDecayJob?.cancel()
    }
}
