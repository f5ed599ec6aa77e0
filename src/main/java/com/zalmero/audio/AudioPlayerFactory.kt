package com.zalmero.audio

/**
 * Factory function to get the AudioPlayer implementation.
 * Returns the shared AndroidAudioPlayer instance.
 */
fun createAudioPlayer(): AudioPlayer = AndroidAudioPlayer.getInstance()
