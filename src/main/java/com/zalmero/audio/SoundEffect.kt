package com.zalmero.audio

/**
 * Sound effects the games ask AudioPlayer to play; AudioManagerAdapter maps each one to a sound.
 */
enum class SoundEffect {
    CARD_FLIP,
    MATCH_SUCCESS,
    GAME_WIN,
    SECRET_UNLOCK,
    PADDLE_HIT,
    BLOCK_BREAK,
    LOSE_LIFE,
    BREAKOUT_WIN,
    BREAKOUT_LOSE,
    WALL_BOUNCE,
    GAME_CLICK
}
