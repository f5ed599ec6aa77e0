/*
 * Presents an AudioManager through the AudioPlayer interface and keeps no state of its own; every
 * value is read from or written to the wrapped manager. Plain commands are forwarded to the
 * matching method. Volume, intensity and sound-enabled settings are assigned to or read from
 * properties. playSound turns the SoundEffect value into a call to one specific play method. The
 * track-list queries rebuild each entry as a CommonTrackInfo.
 */
package com.zalmero.audio

/**
 * Adapter that exposes AudioManager as an AudioPlayer.
 * This focuses on music, sound effects, ambient sounds, and other audio features.
 */
class AudioManagerAdapter(
    private val audioManager: AudioManager
) : AudioPlayer {
    
    override fun startBackgroundMusic() = audioManager.startBackgroundMusic()
    override fun stopBackgroundMusic() = audioManager.stopBackgroundMusic()
    override fun pauseBackgroundMusic() = audioManager.pauseBackgroundMusic()
    override fun resumeBackgroundMusic() = audioManager.resumeBackgroundMusic()
    override fun playNextTrack() = audioManager.playNextTrack()
    
    override fun setMusicEnabled(enabled: Boolean) = audioManager.setMusicEnabled(enabled)
    override fun isMusicEnabled(): Boolean = audioManager.isMusicEnabled()
    /**
     * The volume is assigned to the manager's property unchanged; any range checking is left to
     * AudioManager.
     */
    override fun setMusicVolume(volume: Float) { audioManager.musicVolume = volume }
    override fun getMusicVolume(): Float = audioManager.musicVolume
    
    /**
     * Each of the eleven SoundEffect cases calls exactly one manager method. GAME_CLICK shares
     * playPaddleHit with PADDLE_HIT, so the two play the same sound.
     */
    override fun playSound(effect: SoundEffect) {
        when (effect) {
            SoundEffect.CARD_FLIP -> audioManager.playCardFlip()
            SoundEffect.MATCH_SUCCESS -> audioManager.playMatchSuccess()
            SoundEffect.GAME_WIN -> audioManager.playGameWin()
            SoundEffect.SECRET_UNLOCK -> audioManager.playSecretUnlock()
            SoundEffect.PADDLE_HIT -> audioManager.playPaddleHit()
            SoundEffect.BLOCK_BREAK -> audioManager.playBlockBreak()
            SoundEffect.LOSE_LIFE -> audioManager.playLoseLife()
            SoundEffect.BREAKOUT_WIN -> audioManager.playBreakoutWin()
            SoundEffect.BREAKOUT_LOSE -> audioManager.playBreakoutLose()
            SoundEffect.WALL_BOUNCE -> audioManager.playWallBounce()
            SoundEffect.GAME_CLICK -> audioManager.playPaddleHit()
        }
    }
    
    /**
     * Sound enabling is a property on the manager, while music enabling above goes through a
     * method call.
     */
    override fun setSoundEnabled(enabled: Boolean) { audioManager.isSoundEnabled = enabled }
    override fun isSoundEnabled(): Boolean = audioManager.isSoundEnabled
    
    override fun setSoundVolume(volume: Float) { audioManager.soundVolume = volume }
    override fun getSoundVolume(): Float = audioManager.soundVolume
    
    override fun startAmbientRain() = audioManager.startAmbientRain()
    override fun stopAmbientRain() = audioManager.stopAmbientRain()
    
    override fun setRainVolume(volume: Float) { audioManager.rainVolume = volume }
    override fun getRainVolume(): Float = audioManager.rainVolume
    
    /**
     * Intensity is passed straight through to the manager's property, with no scaling or clamping
     * here.
     */
    override fun setRainIntensity(intensity: Float) { audioManager.rainIntensity = intensity }
    
    override fun isAmbientRainPlaying(): Boolean = audioManager.isAmbientRainPlaying()
    
    override fun pauseAmbientRain() = audioManager.pauseAmbientRain()
    override fun resumeAmbientRain() = audioManager.resumeAmbientRain()
    
    override fun startAmbientSnow() = audioManager.startAmbientSnow()
    override fun stopAmbientSnow() = audioManager.stopAmbientSnow()
    
    override fun setSnowVolume(volume: Float) { audioManager.snowVolume = volume }
    override fun getSnowVolume(): Float = audioManager.snowVolume
    
    override fun setSnowIntensity(intensity: Float) { audioManager.snowIntensity = intensity }
    
    override fun isAmbientSnowPlaying(): Boolean = audioManager.isAmbientSnowPlaying()
    
    override fun pauseAmbientSnow() = audioManager.pauseAmbientSnow()
    override fun resumeAmbientSnow() = audioManager.resumeAmbientSnow()
    
    /**
     * map builds a new list on every call, so changes the caller makes never reach the manager.
     * fileName is copied from displayName, so the two fields hold the same string in every entry
     * returned.
     */
    override fun getTrackList(): List<CommonTrackInfo> =
        audioManager.getTrackList().map { trackInfo ->
            CommonTrackInfo(
                index = trackInfo.index,
                displayName = trackInfo.displayName,
                fileName = trackInfo.displayName,
                isHidden = trackInfo.isHidden,
                unlockId = trackInfo.unlockId
            )
        }
    
    /**
     * Uses the same conversion as getTrackList; the two differ only in which manager list is read.
     */
    override fun getAllAvailableTracks(): List<CommonTrackInfo> =
        audioManager.getAllAvailableTracks().map { trackInfo ->
            CommonTrackInfo(
                index = trackInfo.index,
                displayName = trackInfo.displayName,
                fileName = trackInfo.displayName,
                isHidden = trackInfo.isHidden,
                unlockId = trackInfo.unlockId
            )
        }
    
    /**
     * The set is handed over as given; whether it replaces or adds to earlier unlocks is decided
     * by AudioManager.
     */
    override fun setUnlockedHiddenTracks(unlockIds: Set<String>) = 
        audioManager.setUnlockedHiddenTracks(unlockIds)
    
    override fun isHiddenTrackUnlocked(unlockId: String): Boolean = 
        audioManager.isHiddenTrackUnlocked(unlockId)
    
    /**
     * Returns the manager's result unchanged, which tells the caller whether the mini-game track
     * actually started.
     */
    override fun playMiniGameTrack(unlockId: String): Boolean = 
        audioManager.playMiniGameTrack(unlockId)
    
    override fun resumeNormalMusic() = audioManager.resumeNormalMusic()
    
    override fun getTrackCount(): Int = audioManager.getTrackCount()
    
    override fun getEnabledTracks(): Set<Int> = audioManager.getEnabledTracks()
    
    /**
     * Indices refer to the same numbering as the index field of the converted track entries.
     */
    override fun setEnabledTracks(indices: Set<Int>) {
        audioManager.setEnabledTracks(indices)
    }
    
    override fun isTrackEnabled(index: Int): Boolean {
        return audioManager.isTrackEnabled(index)
    }
    
    /**
     * Releases the wrapped manager, but the adapter keeps its reference, so later calls still
     * reach the released manager.
     */
    override fun release() = audioManager.release()
}
