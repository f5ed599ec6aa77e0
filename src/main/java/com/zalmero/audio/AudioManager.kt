package com.zalmero.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.media.ToneGenerator
import android.os.Handler
import com.zalmero.R

class AudioManager(private val context: Context) {

    private var mediaPlayer: MediaPlayer? = null
    private var soundPool: SoundPool? = null
    /**
     * A sound id of 0 means nothing is loaded; play calls check this before using the pool.
     */
    private var cardFlipSoundId: Int = 0
    private var matchSuccessSoundId: Int = 0
    private var gameWinSoundId: Int = 0
    private var secretUnlockSoundId: Int = 0
    private var gameSoundId: Int = 0
    private var toneGenerator: ToneGenerator? = null

    private var isMusicEnabled: Boolean = true
    var isSoundEnabled: Boolean = true

    // Special unlock IDs for hidden songs
    companion object {
        const val UNLOCK_SNAKE_TRACKS = "snake_tracks"
        const val UNLOCK_PONG_TRACK_SELECT = "pong_track_select"
        const val UNLOCK_DEV_ROOM_TRACK = "dev_room_track"
        const val UNLOCK_PURPLE_REMIX = "purple_remix"
        const val UNLOCK_VIRUS_TRACK = "virus_track"
        const val UNLOCK_WINTER_TRACK = "winter_track"
        const val UNLOCK_CODERED_TRACK = "codered_track"
    }
    
    var musicVolume: Float = 0.5f
        set(value) {
            // Out-of-range values are clamped, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.
            field = value.coerceIn(0f, 1f)
            mediaPlayer?.setVolume(field, field)
        }
    
    /**
     * Clamped to 0..1; playWallBounce scales it further by 0.7.
     */
    var soundVolume: Float = 1.0f
        set(value) { field = value.coerceIn(0f, 1f) }

    // Ambient rain tracks
    private var rainPlayer1: MediaPlayer? = null
    private var rainPlayer2: MediaPlayer? = null
    // The rain player that is audible between crossfades (1 or 2)
    private var activeRainPlayer = 1
    private var isRainPlaying = false
    var rainVolume: Float = 0.3f
        set(value) {
            field = value.coerceIn(0f, 1f)
            updateRainPlayersVolume()
        }
    
    // Rain intensity (0 = light, 1 = heavy)
    var rainIntensity: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            updateRainPlayersVolume()
        }
    
    // Crossfade thread
    private var rainCrossfadeThread: Thread? = null

    // Ambient snow track (single player, no crossfade)
    private var snowPlayer: MediaPlayer? = null
    private var isSnowPlaying = false
    var snowVolume: Float = 0.3f
        set(value) {
            field = value.coerceIn(0f, 1f)
            updateSnowPlayerVolume()
        }
    
    // Snow intensity (0 = light, 1 = heavy)
    var snowIntensity: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            updateSnowPlayerVolume()
        }
    
    // Scaled rain volume (5% of the rain volume setting)
    private val actualRainVolume: Float
        get() {
            val baseVolume = rainVolume
            val scaleFactor = 0.05f
            // With the default rainVolume 0.3, players get 0.3 × 0.05 = 0.015.
            return baseVolume * scaleFactor
        }
    
    // Scaled snow volume (5% of the snow volume setting)
    private val actualSnowVolume: Float
        get() {
            val baseVolume = snowVolume
            val scaleFactor = 0.05f
            // With the default snowVolume 0.3, the player gets 0.3 × 0.05 = 0.015.
            return baseVolume * scaleFactor
        }

    private val backgroundTracks = listOf(
        // Regular tracks (always available)
        TrackInfo(0, R.raw.smooth_conversations, "Smooth Conversations"),
        TrackInfo(1, R.raw.smooth_shadows, "Smooth Shadows"),
        TrackInfo(2, R.raw.smooth_winds, "Smooth Winds"),
        TrackInfo(3, R.raw.weathering_the_smooth, "Weathering The Smooth"),
        TrackInfo(4, R.raw.morning_commute_forecast_1, "Morning Commute 1"),
        TrackInfo(5, R.raw.morning_commute_forecast_2, "Morning Commute 2"),
    )
    
    // Hidden tracks unlocked by achievements
    private val hiddenTracks = listOf(
        TrackInfo(
            6, R.raw.overcast_overpass_snake, "Overcast Overpass I", 
            isHidden = true, unlockId = UNLOCK_SNAKE_TRACKS
        ),
        TrackInfo(
            7, R.raw.overcast_overpass_pong, "Overcast Overpass II", 
            isHidden = true, unlockId = UNLOCK_PONG_TRACK_SELECT
        ),
        TrackInfo(
            8, R.raw.neon_forecast_purple, "Retro Neon", 
            isHidden = true, unlockId = UNLOCK_PURPLE_REMIX
        ),
        TrackInfo(
            9, R.raw.neon_forecast_dev, "Neon Forecast", 
            isHidden = true, unlockId = UNLOCK_DEV_ROOM_TRACK
        ),
        TrackInfo(
            10, R.raw.ux_dosh_shif7in, "7ux Dosh Shif7in", 
            isHidden = true, unlockId = UNLOCK_VIRUS_TRACK
        ),
        TrackInfo(
            11, R.raw.lately_on_7ime, "Lately On 7ime", 
            isHidden = true, unlockId = UNLOCK_WINTER_TRACK
        ),
        TrackInfo(
            12, R.raw.panic, "S7eet Ligh7s", 
            isHidden = true, unlockId = UNLOCK_CODERED_TRACK
        ),
    )
    
    // Unlocked hidden tracks
    private var unlockedHiddenTracks: Set<String> = emptySet()
    
    /**
     * Empty means every track is allowed, both here and in isTrackEnabled.
     */
    private var enabledTrackIndices: Set<Int> = emptySet()
    /**
     * -1 matches no track index, so the first crossfade pick is never rejected as a repeat.
     */
    private var currentTrackIndex: Int = -1

    init {
        initSoundPool()
        initToneGenerator()
    }

    private fun initToneGenerator() {
        try {
            // On failure toneGenerator stays null and every tone fallback turns into a no-op.
            toneGenerator = ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 100)
        } catch (e: Exception) {
            // ToneGenerator may fail on some devices
        }
    }

    private fun initSoundPool() {
        @Suppress("DEPRECATION")
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // At most three SoundPool streams play at once; past that the pool drops one by its
        // priority.
        soundPool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(audioAttributes)
            .build()

        try {
            // load returns an id right away while decoding continues, so a play just after init
            // may be silent.
            secretUnlockSoundId = soundPool?.load(context, R.raw.achievement_unlock, 1) ?: 0
            // Load bionic click for game sounds
            gameSoundId = soundPool?.load(context, R.raw.click_bionic, 1) ?: 0
            // Memory Match and Upper Atmosphere reuse the click and the unlock sound
            cardFlipSoundId = gameSoundId
            matchSuccessSoundId = gameSoundId
            gameWinSoundId = secretUnlockSoundId
        } catch (e: Exception) {
            // Sound files may not exist yet - app still works without them
        }
    }

    fun startBackgroundMusic() {
        // Guards on the regular list only; hidden tracks cannot be played while it is empty.
        if (!isMusicEnabled || backgroundTracks.isEmpty()) return

        try {
            val playableTracks = getPlayableTracks()
            if (playableTracks.isEmpty()) return

            // Random pick, so a fresh start may repeat the track that was playing before.
            val selectedTrack = playableTracks.random()
            currentTrackIndex = selectedTrack.index

            // The old player is released before its replacement is created, so a failed create
            // leaves no music and a null field.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(context, selectedTrack.resourceId)?.apply {
                setOnCompletionListener(nextTrackOnCompletion)
                setVolume(musicVolume, musicVolume)
                start()
            }
        } catch (e: Exception) {
            // Audio file not found - app still works without sound
        }
    }
    
    private fun getPlayableTracks(): List<TrackInfo> {
        // Regular tracks come first, then unlocked hidden tracks in declaration order.
        val tracks = backgroundTracks.toMutableList()
        
        // Add unlocked hidden tracks
        hiddenTracks.forEach { track ->
            track.unlockId?.let { unlockId ->
                if (unlockedHiddenTracks.contains(unlockId)) {
                    tracks.add(track)
                }
            }
        }
        
        // Filter by enabled tracks if any are set; they are positions in this list
        return if (enabledTrackIndices.isNotEmpty()) {
            tracks.filterIndexed { position, _ -> enabledTrackIndices.contains(position) }
        } else {
            tracks
        }
    }

    /**
     * Play the next track with a smooth crossfade transition.
     * Fades out current track over ~500ms, then fades in new track over ~500ms.
     */
    fun playNextTrack() {
        playNextTrackWithFade()
    }

    // A playlist track does not loop: when it ends, the finished player is released and the next
    // track fades in.
    private val nextTrackOnCompletion = MediaPlayer.OnCompletionListener { player ->
        mediaPlayer = null
        player.release()
        playNextTrack()
    }
    
    private fun playNextTrackWithFade() {
        if (!isMusicEnabled || backgroundTracks.isEmpty()) return

        try {
            val playableTracks = getPlayableTracks()
            if (playableTracks.isEmpty()) return

            // Select the next track (avoid repeating same track)
            var newTrack = if (playableTracks.size > 1) {
                var track = playableTracks.random()
                // Only reached with two or more playable tracks, so a different index always
                // exists and the redraw loop ends; with one track it would spin forever.
                while (track.index == currentTrackIndex) {
                    track = playableTracks.random()
                }
                track
            } else {
                playableTracks.first()
            }

            val newResourceId = newTrack.resourceId
            val newTrackIndex = newTrack.index

            // Perform crossfade in a background thread
            Thread {
                try {
                    // Step 1: Fade out current track (10 steps over ~500ms)
                    val currentPlayer = mediaPlayer
                    // A player that is paused or absent is not faded; the new track still starts,
                    // and a paused player is released without a fade.
                    if (currentPlayer != null && currentPlayer.isPlaying) {
                        val fadeOutSteps = 10
                        val fadeOutStepDuration = 50L // ms per step
                        
                        for (i in fadeOutSteps downTo 0) {
                            // Volume steps down from musicVolume to 0 over 11 writes (i = 10..0),
                            // about 550ms; with musicVolume 0.5 the steps are 0.5, 0.45 ... 0.
                            val vol = (i.toFloat() / fadeOutSteps) * musicVolume
                            currentPlayer.setVolume(vol, vol)
                            Thread.sleep(fadeOutStepDuration)
                        }
                        
                        // Stop and release current player
                        currentPlayer.stop()
                        currentPlayer.release()
                    } else currentPlayer?.release()
                    
                    // Step 2: Switch to new track on the main thread
                    Handler(context.mainLooper).post {
                        // Music disabled during the fade-out starts no new track.
                        if (!isMusicEnabled) return@post
                        try {
                            // Update tracking
                            currentTrackIndex = newTrackIndex
                            
                            // Create and start new player with 0 volume
                            mediaPlayer = MediaPlayer.create(context, newResourceId)?.apply {
                                setOnCompletionListener(nextTrackOnCompletion)
                                setVolume(0f, 0f)
                                start()
                            }
                            
                            // Fade in new track (10 steps over ~500ms) on background thread
                            Thread {
                                val fadeInSteps = 10
                                val fadeInStepDuration = 50L
                                
                                for (i in 0..fadeInSteps) {
                                    val vol = (i.toFloat() / fadeInSteps) * musicVolume
                                    try {
                                        // Reads the field on every step, so if another call
                                        // replaces mediaPlayer during the fade, the ramp carries
                                        // on against the replacement player.
                                        mediaPlayer?.setVolume(vol, vol)
                                        Thread.sleep(fadeInStepDuration)
                                    } catch (e: Exception) {
                                        break
                                    }
                                }
                            }.start()
                        } catch (e: Exception) {
                            // Failed to create new player
                        }
                    }
                } catch (e: Exception) {
                    // Fade transition failed
                }
            }.start()
        } catch (e: Exception) {
            // Failed to get playable tracks
        }
    }

    fun stopBackgroundMusic() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    fun pauseBackgroundMusic() {
        mediaPlayer?.pause()
    }

    fun resumeBackgroundMusic() {
        if (isMusicEnabled) {
            mediaPlayer?.start()
        }
    }

    fun playCardFlip() {
        if (isSoundEnabled && cardFlipSoundId != 0) {
            soundPool?.play(cardFlipSoundId, soundVolume, soundVolume, 1, 0, 1f)
        }
    }

    fun playMatchSuccess() {
        if (isSoundEnabled && matchSuccessSoundId != 0) {
            soundPool?.play(matchSuccessSoundId, soundVolume, soundVolume, 1, 0, 1f)
        }
    }

    fun playGameWin() {
        if (isSoundEnabled && gameWinSoundId != 0) {
            soundPool?.play(gameWinSoundId, soundVolume, soundVolume, 1, 0, 1f)
        }
    }

    fun playSecretUnlock() {
        if (!isSoundEnabled) return
        
        // The tone fanfare only plays when the unlock sound failed to load.
        if (secretUnlockSoundId != 0) {
            soundPool?.play(secretUnlockSoundId, soundVolume, soundVolume, 1, 0, 1.0f)
        } else {
            // Fallback: play a special sequence with ToneGenerator
            try {
                // Plays on a separate thread because the sleeps between tones would block the
                // caller.
                toneGenerator?.let { tg ->
                    Thread {
                        // Triumphant fanfare sequence
                        tg.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
                        Thread.sleep(120)
                        tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 100)
                        Thread.sleep(120)
                        tg.startTone(ToneGenerator.TONE_PROP_ACK, 200)
                    }.start()
                }
            } catch (e: Exception) {
                // ToneGenerator error ignored
            }
        }
    }

    fun playPaddleHit() {
        if (!isSoundEnabled) return
        
        if (gameSoundId != 0) {
            soundPool?.play(gameSoundId, soundVolume, soundVolume, 1, 0, 1.0f)
        } else {
            // Fallback to ToneGenerator
            try {
                toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 50)
            } catch (e: Exception) {
                // ToneGenerator error ignored
            }
        }
    }

    fun playBlockBreak() {
        if (!isSoundEnabled) return
        
        if (gameSoundId != 0) {
            // A 1.2 playback rate raises the same click for block hits.
            soundPool?.play(gameSoundId, soundVolume, soundVolume, 1, 0, 1.2f)
        } else {
            // Fallback to ToneGenerator with slightly different tone
            try {
                toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 80)
            } catch (e: Exception) {
                // ToneGenerator error ignored
            }
        }
    }

    fun playLoseLife() {
        if (!isSoundEnabled) return
        
        // Use ToneGenerator for a distinctive "death" sound
        try {
            // Always tone-based, with no SoundPool sound, so it is silent when ToneGenerator
            // failed.
            toneGenerator?.let { tg ->
                Thread {
                    // Tone sequence - sad/death sound
                    tg.startTone(ToneGenerator.TONE_SUP_ERROR, 150)
                    Thread.sleep(180)
                    tg.startTone(ToneGenerator.TONE_PROP_NACK, 200)
                }.start()
            }
        } catch (e: Exception) {
            // ToneGenerator error
        }
    }

    fun playBreakoutWin() {
        if (!isSoundEnabled) return
        
        // Victory fanfare for Breakout champion!
        try {
            toneGenerator?.let { tg ->
                Thread {
                    // Triumphant sequence
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
                    Thread.sleep(120)
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 100)
                    Thread.sleep(120)
                    tg.startTone(ToneGenerator.TONE_PROP_ACK, 150)
                    Thread.sleep(170)
                    tg.startTone(ToneGenerator.TONE_PROP_ACK, 300)
                }.start()
            }
        } catch (e: Exception) {
            // ToneGenerator error
        }
    }

    fun playBreakoutLose() {
        if (!isSoundEnabled) return
        
        // Sad/death sound for losing all lives
        try {
            toneGenerator?.let { tg ->
                Thread {
                    // Sad sequence
                    tg.startTone(ToneGenerator.TONE_PROP_NACK, 200)
                    Thread.sleep(250)
                    tg.startTone(ToneGenerator.TONE_SUP_ERROR, 400)
                }.start()
            }
        } catch (e: Exception) {
            // ToneGenerator error
        }
    }

    fun playWallBounce() {
        if (!isSoundEnabled) return
        
        if (gameSoundId != 0) {
            // 0.8 playback rate lowers the click pitch; volume is 70% of soundVolume.
            soundPool?.play(gameSoundId, soundVolume * 0.7f, soundVolume * 0.7f, 1, 0, 0.8f)
        } else {
            // Fallback to ToneGenerator - short subtle tick
            try {
                toneGenerator?.startTone(ToneGenerator.TONE_CDMA_PIP, 30)
            } catch (e: Exception) {
                // ToneGenerator error ignored
            }
        }
    }

    /**
     * Enabling always picks a new random track instead of resuming the old one.
     */
    fun setMusicEnabled(enabled: Boolean) {
        isMusicEnabled = enabled
        if (enabled) {
            startBackgroundMusic()
        } else {
            stopBackgroundMusic()
        }
    }

    fun isMusicEnabled(): Boolean = isMusicEnabled

    // Start ambient rain with smooth crossfade loop
    fun startAmbientRain() {
        // A second start while playing is ignored, so only one crossfade thread runs at a time.
        if (isRainPlaying) return
        
        try {
            // Release existing players
            rainPlayer1?.release()
            rainPlayer2?.release()
            
            // Create two players for crossfade
            rainPlayer1 = MediaPlayer.create(context, R.raw.rain_ambient_1)?.apply {
                isLooping = true
            }
            
            rainPlayer2 = MediaPlayer.create(context, R.raw.rain_ambient_2)?.apply {
                isLooping = true
            }
            
            // Start with player 1 audible and player 2 silent
            val actualVol = actualRainVolume
            rainPlayer1?.setVolume(actualVol, actualVol)
            rainPlayer2?.setVolume(0f, 0f)
            
            rainPlayer1?.start()
            rainPlayer2?.start()
            isRainPlaying = true
            
            // Start crossfade thread
            rainCrossfadeThread = Thread {
                try {
                    activeRainPlayer = 1 // Start with player 1
                    val crossfadeDuration = 3000L // 3 second crossfade
                    // 3000 / 60 gives 50ms per step; the loop runs 61 steps (0..60), so each
                    // crossfade takes about 3.05s.
                    val steps = 60 // Total steps (50ms per step = 3 seconds)
                    val stepDelay = crossfadeDuration / steps
                    
                    // Each cycle is about 4s of hold plus about 3s of fade, so the audible player
                    // swaps roughly every 7s.
                    while (isRainPlaying) {
                        // Wait 4 seconds before each crossfade
                        Thread.sleep(4000)
                        
                        if (!isRainPlaying) break
                        
                        // Perform crossfade to the other track
                        for (i in 0..steps) {
                            if (!isRainPlaying) break
                            
                            // fadeOut + fadeIn is always 1, so the two players together stay at
                            // the base level for the whole fade.
                            val fadeOut = 1f - (i.toFloat() / steps)
                            val fadeIn = i.toFloat() / steps
                            
                            // Re-read every step, so rainVolume changes made during a fade take
                            // effect on the next step.
                            val baseVol = actualRainVolume
                            
                            if (activeRainPlayer == 1) {
                                rainPlayer1?.setVolume(baseVol * fadeOut, baseVol * fadeOut)
                                rainPlayer2?.setVolume(baseVol * fadeIn, baseVol * fadeIn)
                            } else {
                                rainPlayer1?.setVolume(baseVol * fadeIn, baseVol * fadeIn)
                                rainPlayer2?.setVolume(baseVol * fadeOut, baseVol * fadeOut)
                            }
                            
                            Thread.sleep(stepDelay)
                        }
                        
                        // Switch active player
                        activeRainPlayer = if (activeRainPlayer == 1) 2 else 1
                    }
                } catch (e: Exception) {
                    // Crossfade interrupted - that's OK
                }
            }
            rainCrossfadeThread?.start()
            
        } catch (e: Exception) {
            // Players created before the failure are kept and are released on the next start.
            isRainPlaying = false
        }
    }

    fun stopAmbientRain() {
        if (!isRainPlaying) return
        // Cleared before the interrupt so the crossfade loop also sees the stop flag if the
        // interrupt lands outside a sleep.
        isRainPlaying = false
        
        // Stop crossfade thread
        rainCrossfadeThread?.interrupt()
        rainCrossfadeThread = null
        
        // The fade runs on its own thread so stop returns at once; 21 steps of 30ms give about
        // 630ms. It keeps the players being stopped, so a start during the fade keeps its own.
        val player1 = rainPlayer1
        val player2 = rainPlayer2
        Thread {
            try {
                // Quick fade out
                val fadeSteps = 20
                val fadeDuration = 30L // ~600ms total fade out
                
                // Captured once, so volume changes during the fade-out do not alter its ramp.
                val startVol = actualRainVolume
                for (i in fadeSteps downTo 0) {
                    val vol = (i.toFloat() / fadeSteps) * startVol
                    player1?.setVolume(vol, vol)
                    player2?.setVolume(vol, vol)
                    Thread.sleep(fadeDuration)
                }
                
                // Stops and releases the faded players; the fields are cleared only if no start
                // has replaced them during the fade.
                player1?.stop()
                player2?.stop()
                player1?.release()
                player2?.release()
                if (rainPlayer1 === player1) rainPlayer1 = null
                if (rainPlayer2 === player2) rainPlayer2 = null
            } catch (e: Exception) {
                // Fade interrupted - that's OK
            }
        }.start()
    }
    
    /**
     * Sets the audible player to the full level and the other to silence; during a crossfade the
     * thread's next step restores its split.
     */
    private fun updateRainPlayersVolume() {
        if (!isRainPlaying) return
        val actualVol = actualRainVolume
        val vol1 = if (activeRainPlayer == 1) actualVol else 0f
        rainPlayer1?.setVolume(vol1, vol1)
        rainPlayer2?.setVolume(actualVol - vol1, actualVol - vol1)
    }
    
    fun isAmbientRainPlaying(): Boolean = isRainPlaying
    
    // Pause rain for menu music
    fun pauseAmbientRain() {
        rainPlayer1?.pause()
        rainPlayer2?.pause()
    }
    
    // Resume rain after menu
    fun resumeAmbientRain() {
        if (isRainPlaying) {
            rainPlayer1?.start()
            rainPlayer2?.start()
        }
    }

    // ==================== AMBIENT SNOW ====================

    // Start ambient snow with seamless loop
    fun startAmbientSnow() {
        if (isSnowPlaying) return
        
        try {
            // Release existing player
            snowPlayer?.release()
            
            // Create player with seamless loop
            snowPlayer = MediaPlayer.create(context, R.raw.snow_ambient)?.apply {
                isLooping = true
            }
            
            val actualVol = actualSnowVolume
            snowPlayer?.setVolume(actualVol, actualVol)
            snowPlayer?.start()
            isSnowPlaying = true
            
        } catch (e: Exception) {
            isSnowPlaying = false
        }
    }

    fun stopAmbientSnow() {
        if (!isSnowPlaying) return
        isSnowPlaying = false
        
        // The fade keeps the player being stopped, so a start during the fade keeps its own.
        val player = snowPlayer
        Thread {
            try {
                // Quick fade out
                val fadeSteps = 20
                val fadeDuration = 30L // ~600ms total fade out
                
                val startVol = actualSnowVolume
                for (i in fadeSteps downTo 0) {
                    val vol = (i.toFloat() / fadeSteps) * startVol
                    player?.setVolume(vol, vol)
                    Thread.sleep(fadeDuration)
                }
                
                player?.stop()
                player?.release()
                if (snowPlayer === player) snowPlayer = null
            } catch (e: Exception) {
                // Fade interrupted - that's OK
            }
        }.start()
    }
    
    private fun updateSnowPlayerVolume() {
        if (!isSnowPlaying) return
        val actualVol = actualSnowVolume
        snowPlayer?.setVolume(actualVol, actualVol)
    }
    
    fun isAmbientSnowPlaying(): Boolean = isSnowPlaying
    
    // Pause snow for menu music
    fun pauseAmbientSnow() {
        snowPlayer?.pause()
    }
    
    // Resume snow after menu
    fun resumeAmbientSnow() {
        if (isSnowPlaying) {
            snowPlayer?.start()
        }
    }

    // Music management functions
    fun getTrackList(): List<TrackInfo> = backgroundTracks
    
    /**
     * Same list as playable tracks, but ignores the enabled-track filter.
     */
    fun getAllAvailableTracks(): List<TrackInfo> {
        val tracks = backgroundTracks.toMutableList()
        
        // Add unlocked hidden tracks
        hiddenTracks.forEach { track ->
            track.unlockId?.let { unlockId ->
                if (unlockedHiddenTracks.contains(unlockId)) {
                    tracks.add(track)
                }
            }
        }
        
        return tracks
    }
    
    /**
     * Takes effect on the next track choice; the track now playing is not stopped.
     */
    fun setUnlockedHiddenTracks(unlockIds: Set<String>) {
        unlockedHiddenTracks = unlockIds
    }
    
    fun isHiddenTrackUnlocked(unlockId: String): Boolean {
        return unlockedHiddenTracks.contains(unlockId)
    }
    
    // Play a specific track during mini-games (temporary, no crossfade)
    fun playMiniGameTrack(unlockId: String): Boolean {
        // Looks only in hidden tracks, and does not check unlock state.
        val track = hiddenTracks.find { it.unlockId == unlockId } ?: return false
        if (!isMusicEnabled) return false
        
        return try {
            // The current player is released without a fade; mediaPlayer is null if create fails
            // but true is still returned.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(context, track.resourceId)?.apply {
                isLooping = true
                setVolume(musicVolume, musicVolume)
                start()
            }
            currentTrackIndex = track.index
            true
        } catch (e: Exception) {
            false
        }
    }
    
    // Resume normal background music after mini-game
    fun resumeNormalMusic() {
        // Starts a new random track rather than restoring the one that played before the
        // mini-game.
        startBackgroundMusic()
    }

    // Quick preview playback for settings UI (replaces current music without crossfade)
    fun playTrackPreview(resourceId: Int) {
        // Plays even when music is disabled, since isMusicEnabled is not checked.
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(context, resourceId)?.apply {
                setVolume(musicVolume, musicVolume)
                isLooping = true
                start()
            }
        } catch (e: Exception) {
            // Audio file not found - app still works without sound
        }
    }

    fun getTrackCount(): Int = backgroundTracks.size

    fun setEnabledTracks(indices: Set<Int>) {
        enabledTrackIndices = indices
    }

    fun getEnabledTracks(): Set<Int> = enabledTrackIndices

    fun isTrackEnabled(index: Int): Boolean {
        return if (enabledTrackIndices.isEmpty()) {
            true
        } else {
            enabledTrackIndices.contains(index)
        }
    }

    /**
     * Only pauses or resumes, so the current track and its position are kept; it is not the same
     * as setMusicEnabled, which stops or starts.
     */
    fun toggleMute(): Boolean {
        isMusicEnabled = !isMusicEnabled
        if (isMusicEnabled) {
            resumeBackgroundMusic()
        } else {
            pauseBackgroundMusic()
        }
        return isMusicEnabled
    }

    /**
     * Rain and snow stop on their own fade threads that keep running after this returns.
     */
    fun release() {
        stopBackgroundMusic()
        stopAmbientRain()
        stopAmbientSnow()
        soundPool?.release()
        soundPool = null
        toneGenerator?.release()
        toneGenerator = null
    }
}
