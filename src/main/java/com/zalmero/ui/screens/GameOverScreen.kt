package com.zalmero.ui.screens

import androidx.compose.runtime.Composable
import com.zalmero.viewmodel.GameViewModel

/**
 * Game Over overlay screen - wrapper for the common implementation
 * Shows when the game ends
 */
@Composable
fun GameOverScreen(
    viewModel: GameViewModel,
    onPlayAgain: () -> Unit,
    onMainMenu: () -> Unit,
    isNewHighScore: Boolean = false,
    highScore: Int? = null
) {
    // The high-score flags pass straight through, so highScore may be null even when
    // isNewHighScore is true.
    CommonGameOverScreen(
        viewModel = viewModel,
        onPlayAgain = onPlayAgain,
        onMainMenu = onMainMenu,
        isNewHighScore = isNewHighScore,
        highScore = highScore
    )
}
