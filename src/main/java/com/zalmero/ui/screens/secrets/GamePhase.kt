/*
 * Lists the four phases of a game round.
 */
package com.zalmero.ui.screens.secrets

internal enum class GamePhase { COUNTDOWN, PLAYING, VICTORY, GAME_OVER }
