/*
 * Declares the audio contract that AndroidAudioPlayer and AudioManagerAdapter both implement,
 * covering music, sound effects, rain and snow loops, hidden tracks, mini-game music, per-index
 * track selection and cleanup. Most settings come as getter and setter pairs.
 */
package com.zalmero.audio

/**
 * Platform-agnostic audio player interface for game music and sound effects.
 */
interface AudioPlayer {
    // Music controls
    fun startBackgroundMusic()
    fun stopBackgroundMusic()
    fun pauseBackgroundMusic()
    fun resumeBackgroundMusic()
    fun playNextTrack()
    fun isMusicEnabled(): Boolean
    fun setMusicEnabled(enabled: Boolean)
    fun setMusicVolume(volume: Float)
    fun getMusicVolume(): Float
    
    // Sound effects
    fun playSound(effect: SoundEffect)
    fun isSoundEnabled(): Boolean
    fun setSoundEnabled(enabled: Boolean)
    fun getSoundVolume(): Float
    fun setSoundVolume(volume: Float)
    
    // Ambient sounds
    fun startAmbientRain()
    fun stopAmbientRain()
    fun pauseAmbientRain()
    fun resumeAmbientRain()
    fun isAmbientRainPlaying(): Boolean
    fun setRainVolume(volume: Float)
    fun getRainVolume(): Float
    /**
     * Intensity is separate from volume and has no getter here.
     */
    fun setRainIntensity(intensity: Float)
    
    fun startAmbientSnow()
    fun stopAmbientSnow()
    fun pauseAmbientSnow()
    fun resumeAmbientSnow()
    fun isAmbientSnowPlaying(): Boolean
    fun setSnowVolume(volume: Float)
    fun getSnowVolume(): Float
    fun setSnowIntensity(intensity: Float)
    
    // Track list and hidden tracks
    fun getTrackList(): List<CommonTrackInfo>
    fun getAllAvailableTracks(): List<CommonTrackInfo>
    fun setUnlockedHiddenTracks(unlockIds: Set<String>)
    /**
     * Unlock IDs are plain strings.
     */
    fun isHiddenTrackUnlocked(unlockId: String): Boolean
    
    // Mini-game specific audio
    fun playMiniGameTrack(unlockId: String): Boolean
    fun resumeNormalMusic()
    
    // Track selection
    fun getTrackCount(): Int
    fun getEnabledTracks(): Set<Int>
    fun setEnabledTracks(indices: Set<Int>)
    fun isTrackEnabled(index: Int): Boolean
    
    // Resource cleanup
    fun release()
}
