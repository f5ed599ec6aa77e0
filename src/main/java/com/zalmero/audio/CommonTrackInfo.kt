package com.zalmero.audio

/**
 * Platform-agnostic track description for the track selection screen.
 */
data class CommonTrackInfo(
    val index: Int,
    val displayName: String,
    val fileName: String,
    val isHidden: Boolean,
    val unlockId: String?
)
