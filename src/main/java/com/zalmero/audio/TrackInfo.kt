package com.zalmero.audio

/**
 * A music track of AudioManager; hidden tracks play only once their unlockId is unlocked.
 */
data class TrackInfo(
    val index: Int,
    val resourceId: Int,
    val displayName: String,
    val isHidden: Boolean = false,
    val unlockId: String? = null
)
