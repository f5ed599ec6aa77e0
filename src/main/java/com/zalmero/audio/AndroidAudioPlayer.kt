/*
 * Keeps one process-wide AudioPlayer whose only state is a replaceable delegate, so code can fetch
 * the player before any real audio backend exists. Each override reads the delegate at call time
 * and forwards to it. When the delegate is null, commands do nothing and queries answer with fixed
 * fallback values. Calls made before setDelegate are dropped rather than queued, so setDelegate
 * must run before any audio command is meant to take effect.
 */
package com.zalmero.audio

/**
 * Android implementation of AudioPlayer interface.
 * Forwards every call to the delegate set via setDelegate and returns defaults while none is set.
 */
class AndroidAudioPlayer private constructor() : AudioPlayer {
    
    companion object {
        /**
         * Volatile makes a write made inside the lock visible to threads that read INSTANCE
         * without taking the lock.
         */
        @Volatile
        private var INSTANCE: AndroidAudioPlayer? = null
        
        /**
         * Uses double-checked locking: the fast path returns the existing instance with no lock.
         * Only when it is null does it lock the companion and check again, so two threads racing
         * on first use still build just one player.
         */
        fun getInstance(): AndroidAudioPlayer {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AndroidAudioPlayer().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * Null until setDelegate runs; because each override reads it on every call, replacing it
     * redirects all later calls at once.
     */
    private var delegate: AudioPlayer? = null
    
    /**
     * Overwrites any earlier delegate without calling release on it, so the caller remains
     * responsible for cleaning up the old one.
     */
    fun setDelegate(audioPlayer: AudioPlayer) {
        delegate = audioPlayer
    }
    
    /**
     * The safe call yields Unit? here, and the elvis with Unit turns a missing delegate into a
     * plain Unit result for these expression-bodied overrides.
     */
    override fun startBackgroundMusic() = delegate?.startBackgroundMusic() ?: Unit
    override fun stopBackgroundMusic() = delegate?.stopBackgroundMusic() ?: Unit
    override fun pauseBackgroundMusic() = delegate?.pauseBackgroundMusic() ?: Unit
    override fun resumeBackgroundMusic() = delegate?.resumeBackgroundMusic() ?: Unit
    override fun playNextTrack() = delegate?.playNextTrack() ?: Unit
    override fun setMusicEnabled(enabled: Boolean) {
        delegate?.setMusicEnabled(enabled)
    }
    /**
     * With no delegate, music and sound report enabled, and volumes fall back to 0.5 for music,
     * 1.0 for sounds, and 0.3 for rain and snow.
     */
    override fun isMusicEnabled(): Boolean = delegate?.isMusicEnabled() ?: true
    override fun setMusicVolume(volume: Float) {
        delegate?.setMusicVolume(volume)
    }
    override fun getMusicVolume(): Float = delegate?.getMusicVolume() ?: 0.5f
    
    override fun playSound(effect: SoundEffect) {
        delegate?.playSound(effect)
    }
    
    override fun setSoundEnabled(enabled: Boolean) {
        delegate?.setSoundEnabled(enabled)
    }
    override fun isSoundEnabled(): Boolean = delegate?.isSoundEnabled() ?: true
    
    override fun setSoundVolume(volume: Float) {
        delegate?.setSoundVolume(volume)
    }
    override fun getSoundVolume(): Float = delegate?.getSoundVolume() ?: 1.0f
    
    override fun startAmbientRain() = delegate?.startAmbientRain() ?: Unit
    override fun stopAmbientRain() = delegate?.stopAmbientRain() ?: Unit
    
    override fun setRainVolume(volume: Float) {
        delegate?.setRainVolume(volume)
    }
    override fun getRainVolume(): Float = delegate?.getRainVolume() ?: 0.3f
    
    override fun setRainIntensity(intensity: Float) {
        delegate?.setRainIntensity(intensity)
    }
    
    override fun isAmbientRainPlaying(): Boolean = delegate?.isAmbientRainPlaying() ?: false
    
    override fun pauseAmbientRain() = delegate?.pauseAmbientRain() ?: Unit
    override fun resumeAmbientRain() = delegate?.resumeAmbientRain() ?: Unit
    
    override fun startAmbientSnow() = delegate?.startAmbientSnow() ?: Unit
    override fun stopAmbientSnow() = delegate?.stopAmbientSnow() ?: Unit
    
    override fun setSnowVolume(volume: Float) {
        delegate?.setSnowVolume(volume)
    }
    override fun getSnowVolume(): Float = delegate?.getSnowVolume() ?: 0.3f
    
    override fun setSnowIntensity(intensity: Float) {
        delegate?.setSnowIntensity(intensity)
    }
    
    override fun isAmbientSnowPlaying(): Boolean = delegate?.isAmbientSnowPlaying() ?: false
    
    override fun pauseAmbientSnow() = delegate?.pauseAmbientSnow() ?: Unit
    override fun resumeAmbientSnow() = delegate?.resumeAmbientSnow() ?: Unit
    
    override fun getTrackList(): List<CommonTrackInfo> = delegate?.getTrackList() ?: emptyList()
    
    override fun getAllAvailableTracks(): List<CommonTrackInfo> = delegate?.getAllAvailableTracks() ?: emptyList()
    
    override fun setUnlockedHiddenTracks(unlockIds: Set<String>) {
        delegate?.setUnlockedHiddenTracks(unlockIds)
    }
    
    override fun isHiddenTrackUnlocked(unlockId: String): Boolean {
        return delegate?.isHiddenTrackUnlocked(unlockId) ?: false
    }
    
    /**
     * Returns false both when the delegate declines and when no delegate is set, so a caller
     * cannot tell the two cases apart.
     */
    override fun playMiniGameTrack(unlockId: String): Boolean {
        return delegate?.playMiniGameTrack(unlockId) ?: false
    }
    
    override fun resumeNormalMusic() = delegate?.resumeNormalMusic() ?: Unit
    
    /**
     * Before setDelegate, the count is 0 and the enabled set is empty, yet isTrackEnabled answers
     * true for any index. Checking one index at a time therefore gives a different answer than
     * looking it up in the set.
     */
    override fun getTrackCount(): Int = delegate?.getTrackCount() ?: 0
    
    override fun getEnabledTracks(): Set<Int> = delegate?.getEnabledTracks() ?: emptySet()
    
    override fun setEnabledTracks(indices: Set<Int>) {
        delegate?.setEnabledTracks(indices)
    }
    
    override fun isTrackEnabled(index: Int): Boolean {
        return delegate?.isTrackEnabled(index) ?: true
    }
    
    /**
     * Only the delegate is released; the singleton keeps its reference, so later calls still go to
     * that delegate.
     */
    override fun release() = delegate?.release() ?: Unit
}
