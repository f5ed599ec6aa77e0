package com.zalmero.ui.screens

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Music settings and preview state of StartScreenWithOptions. The defaults match the start
 * screen's fallbacks: music on at 0.5, sound effects at 1.0, sync off, preview closed.
 */
data class MusicState(
    val isMusicEnabled: Boolean = true,
    val musicVolume: Float = 0.5f,
    val sfxVolume: Float = 1.0f,
    val isSyncEnabled: Boolean = false,
    val showPreviewButton: Boolean = false,
    val isPreviewExpanded: Boolean = false
)

/**
 * Holds the MusicState that StartScreenWithOptions and its preview parts share.
 */
class MusicManager {
    private val _state = MutableStateFlow(MusicState())
    val state: StateFlow<MusicState> = _state.asStateFlow()

    /** Starts again from the default state. */
    fun initialize() {
        _state.value = MusicState()
    }

    fun updateState(transform: (MusicState) -> MusicState) = _state.update(transform)

    fun setMusicEnabled(enabled: Boolean) = updateState { it.copy(isMusicEnabled = enabled) }

    fun setMusicVolume(volume: Float) = updateState { it.copy(musicVolume = volume) }

    fun setSfxVolume(volume: Float) = updateState { it.copy(sfxVolume = volume) }
}
