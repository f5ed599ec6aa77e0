/*
 * Collects string keys as compile-time constants so that every caller uses one shared spelling;
 * const val values are copied inline at each place they are used.
 */
package com.zalmero.audio

/**
 * Centralized constants for player-facing audio track unlock IDs.
 */
object AudioUnlockIds {
    const val UNLOCK_CODERED_TRACK = "codered_track"

    const val UNLOCK_DEV_ROOM_TRACK = "dev_room_track"
    
    const val UNLOCK_WINTER_TRACK = "winter_track"
    
    const val UNLOCK_VIRUS_TRACK = "virus_track"
    
    const val UNLOCK_PURPLE_REMIX = "purple_remix"
    
    const val UNLOCK_SNAKE_TRACKS = "snake_tracks"

    const val UNLOCK_PONG_TRACK_SELECT = "pong_track_select"
}
