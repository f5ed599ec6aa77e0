package com.zalmero.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zalmero.audio.AudioManager
import com.zalmero.audio.CommonTrackInfo
import com.zalmero.audio.TrackInfo

/**
 * Android-specific wrapper for the track selection screen
 * This reuses the CommonTrackSelectionScreen from commonMain
 * Includes preview playback using the AudioManager
 */
@Composable
fun TrackSelectionScreen(
    tracks: List<TrackInfo>,  // Android-specific TrackInfo
    enabledTracks: Set<Int>,
    onToggleTrack: (Int) -> Unit,
    onClose: () -> Unit,
    audioManager: AudioManager? = null,  // Optional for preview support
    modifier: Modifier = Modifier
) {
    // Convert Android-specific TrackInfo to common CommonTrackInfo
    val commonTracks = tracks.map { track ->
        CommonTrackInfo(track.index, track.displayName, track.displayName, track.isHidden, track.unlockId)
    }

    // Create a map from index -> resourceId for quick lookup
    val trackResourceMap = tracks.associate { it.index to it.resourceId }

    // Both the name and the description fields receive displayName. Preview looks up the resource
    // by track index, not by list position. An index with no matching track does nothing, and a
    // null audioManager makes preview a no-op. If two tracks share an index, associate keeps the
    // last one's resourceId.
    CommonTrackSelectionScreen(
        tracks = commonTracks,
        enabledTracks = enabledTracks,
        onToggleTrack = onToggleTrack,
        onClose = onClose,
        // Preview only plays when an audioManager is provided
        onPlayPreview = { index ->
            trackResourceMap[index]?.let { resourceId ->
                audioManager?.playTrackPreview(resourceId)
            }
        },
        modifier = modifier
    )
}
