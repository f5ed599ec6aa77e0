/*
 * Lists the three play modes, each with a display name and a short rule text.
 */
package com.zalmero.model

enum class GameMode(val displayName: String, val description: String) {
    TIMED("TIMED", "Score as high as possible in 2 minutes"),
    MOVES("MOVES", "Reach the target score in limited moves"),
    ENDLESS("ENDLESS", "Play until no moves remain")
}
