/*
 * Lists the app's screens as a closed set, so a when over Screen must cover each case; only Game
 * carries data, its mode and a loaded flag that defaults to false.
 */
package com.zalmero

import com.zalmero.model.GameMode

sealed class Screen {
    data object Start : Screen()
    data class Game(val mode: GameMode, val isLoaded: Boolean = false) : Screen()
    data object GameOver : Screen()
    data object SecretMenu : Screen()
    data object SecretSnake : Screen()
    data object SecretVirus : Screen()
    data object SecretMemoryMatch : Screen()
    data object SecretBreakout : Screen()
    data object SecretPong : Screen()
    data object DeveloperRoom : Screen()
    data object SecretUpperAtmosphere : Screen()
}
