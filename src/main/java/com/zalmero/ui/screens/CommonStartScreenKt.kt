package com.zalmero.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.ui.theme.LocalAppColors

// MARK: - Start Screen with Options
@Composable
fun StartScreenWithOptions(
    // Options
    showOptionsMenu: Boolean,
    onToggleOptions: (Boolean) -> Unit,
    // Track & Alert Selection
    showTrackSelection: Boolean,
    onToggleTrackSelection: (Boolean) -> Unit,
    showSolarFlare: Boolean,
    onToggleSolarFlare: (Boolean) -> Unit,
    showStormSurge: Boolean,
    onToggleStormSurge: (Boolean) -> Unit,
    showRainDance: Boolean,
    onToggleRainDance: (Boolean) -> Unit,
    showDayNight: Boolean,
    onToggleDayNight: (Boolean) -> Unit,
    showLuckyEights: Boolean,
    onToggleLuckyEights: (Boolean) -> Unit,
    showDrizzle: Boolean,
    onToggleDrizzle: (Boolean) -> Unit,
    // Music Settings
    isMusicEnabled: Boolean,
    onMusicEnabledChange: (Boolean) -> Unit,
    musicVolume: Float,
    onMusicVolumeChange: (Float) -> Unit,
    enabledTracks: Set<Int>,
    onEnabledTracksChange: (Set<Int>) -> Unit,
    sfxVolume: Float,
    onSfxVolumeChange: (Float) -> Unit,
    drizzleVolume: Float,
    onDrizzleVolumeChange: (Float) -> Unit,
    snowVolume: Float,
    onSnowVolumeChange: (Float) -> Unit,
    isMusicSyncEnabled: Boolean,
    onMusicSyncChange: (Boolean) -> Unit,
    // Actions
    onHome: () -> Unit,
    onTest: () -> Unit,
    modifier: Modifier = Modifier,
    onContinue: (() -> Unit)? = null,  // Optional continue action for resuming saved games
    musicManager: MusicManager = remember { MusicManager() }  // Shared instance for preview sync
) {
    // This theme lookup is read during composition, so a change to LocalAppColors recolours the
    // whole screen.
    val colors = LocalAppColors.current
    // Collecting the manager's state recomposes this screen whenever the manager emits. That
    // covers showPreviewButton, isPreviewExpanded and isSyncEnabled, which decide the layout and
    // callbacks below.
    val musicState by musicManager.state.collectAsState()

    // Initialize music manager on first compose and update state
    LaunchedEffect(Unit) {
        // This runs once for the lifetime of this composition because the key is the constant
        // Unit. The state copy after it seeds the manager with the settings captured at first
        // composition.
        musicManager.initialize()
        // Update state from settings
        musicManager.updateState {
            it.copy(
                isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                sfxVolume = sfxVolume,
                isSyncEnabled = isMusicSyncEnabled
            )
        }
    }

    // Sync changes to music manager
    LaunchedEffect(isMusicEnabled, musicVolume, sfxVolume, isMusicSyncEnabled) {
        // Keyed on the four settings, so this block restarts whenever any of them changes and
        // pushes the new values into the manager. The Unit-keyed block runs only once, so later
        // changes reach the manager only through this one.
        musicManager.updateState {
            it.copy(
                isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                sfxVolume = sfxVolume,
                isSyncEnabled = isMusicSyncEnabled
            )
        }
    }

    // Notify callback when music sync changes
    LaunchedEffect(musicState.isSyncEnabled) {
        // This fires once on first composition with the manager's current sync flag as well as on
        // every later change. The callback can therefore receive a value equal to the
        // isMusicSyncEnabled it was given.
        onMusicSyncChange(musicState.isSyncEnabled)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundDark)
            .systemBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // App Title
        Text(
            text = "WEATHER MATCH",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Black,
            color = colors.accent,
            letterSpacing = 2.sp
        )
        Text(
            text = "UNIVERSE 2",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = colors.highlight
        )

        Spacer(modifier = Modifier.height(30.dp))

        // Action Buttons
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Continue button (only shown if there's a saved game/progress)
            if (onContinue != null) {
                // The button is shown only when a continue action is supplied. A null onContinue
                // removes both the button and its trailing spacer.
                ContinueButton(onClick = onContinue)
                Spacer(modifier = Modifier.height(16.dp))
            }
            // Show "Show My Tracks & Alerts Preview" button if not already showing
            if (!showTrackSelection) {
                // This button is shown only when track selection is hidden. The block at 162
                // covers the opposite case, so exactly one of the two toggles is on screen at any
                // time.
                SpinningCircleButton(
                    onClick = { onToggleTrackSelection(true) },
                    modifier = Modifier.fillMaxWidth()
                )
                Text(
                    text = "See your chosen weather tracks and alerts!",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.highlight,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // Show "Change My Tracks & Alerts" button if showing
            if (showTrackSelection) {
                ActionButton(
                    text = "Change My Tracks & Alerts",
                    onClick = { onToggleTrackSelection(false) },
                    modifier = Modifier.fillMaxWidth(0.85f),
                    backgroundColor = Color.Transparent,
                    textColor = colors.accent,
                    borderColor = colors.accent
                )
            }

            // Options Button - button order varies based on whether music preview is shown
            if (musicState.showPreviewButton) {
                // When expanded: Options first, then Music Beats Preview, then Home
                ActionButton(
                    text = "Options",
                    onClick = { onToggleOptions(true) },
                    modifier = Modifier.fillMaxWidth(0.85f),
                    backgroundColor = Color.Transparent,
                    textColor = colors.highlight,
                    borderColor = colors.highlight
                )
            } else {
                // When collapsed: Music Beats Preview first, then Options, then Home
                MusicBeatsPreviewButton(
                    musicManager = musicManager,
                    modifier = Modifier.fillMaxWidth(0.85f)
                )
                // This is the collapsed ordering, with the preview button above Options. When
                // showPreviewButton is true, the preview button is left out and only Options is
                // drawn in this slot.
                ActionButton(
                    text = "Options",
                    onClick = { onToggleOptions(true) },
                    modifier = Modifier.fillMaxWidth(0.85f),
                    backgroundColor = Color.Transparent,
                    textColor = colors.highlight,
                    borderColor = colors.highlight
                )
            }

            // Home Button
            ActionButton(
                text = "Home",
                onClick = onHome,
                modifier = Modifier.fillMaxWidth(0.85f),
                backgroundColor = Color.Transparent,
                textColor = colors.textSecondary,
                borderColor = colors.textSecondary
            )

            // Music Beats Preview (expandable section) - only when options are closed
            if (musicState.showPreviewButton && !musicState.isPreviewExpanded && !showOptionsMenu) {
                // This section appears only when the preview button is shown, the preview is not
                // expanded and the options menu is closed. Opening options hides it even if the
                // preview is active.
                MusicBeatsPreviewSection(
                    musicManager = musicManager,
                    enabledTracks = enabledTracks,
                    modifier = Modifier.fillMaxWidth(0.85f)
                )
            }

            // Options Menu (inline when expanded) - hide preview when music box is expanded
            if (showOptionsMenu) {
                Spacer(modifier = Modifier.height(16.dp))
                // The music, volume and sfx callbacks update both the caller's settings and the
                // manager directly. That lets the preview react without waiting for the next
                // recomposition to rerun the sync effect. Drizzle, snow and track changes are
                // passed through only to the caller.
                OptionsMenuInline(
                    isMusicEnabled = isMusicEnabled,
                    onMusicEnabledChange = {
                        onMusicEnabledChange(it)
                        musicManager.setMusicEnabled(it)
                    },
                    musicVolume = musicVolume,
                    onMusicVolumeChange = {
                        onMusicVolumeChange(it)
                        musicManager.setMusicVolume(it)
                    },
                    enabledTracks = enabledTracks,
                    onEnabledTracksChange = onEnabledTracksChange,
                    sfxVolume = sfxVolume,
                    onSfxVolumeChange = {
                        onSfxVolumeChange(it)
                        musicManager.setSfxVolume(it)
                    },
                    drizzleVolume = drizzleVolume,
                    onDrizzleVolumeChange = onDrizzleVolumeChange,
                    snowVolume = snowVolume,
                    onSnowVolumeChange = onSnowVolumeChange,
                    isMusicSyncEnabled = isMusicSyncEnabled,
                    onMusicSyncChange = onMusicSyncChange,
                    musicManager = musicManager,  // For preview sync
                    onClose = { onToggleOptions(false) }
                )
            }

            // Track Selection Preview (below options if open)
            if (showTrackSelection) {
                Spacer(modifier = Modifier.height(16.dp))
                // This is drawn after the options menu, so when both are open the track preview
                // sits below the options.
                TrackSelectionPreview(
                    showSolarFlare = showSolarFlare,
                    onToggleSolarFlare = onToggleSolarFlare,
                    showStormSurge = showStormSurge,
                    onToggleStormSurge = onToggleStormSurge,
                    showRainDance = showRainDance,
                    onToggleRainDance = onToggleRainDance,
                    showDayNight = showDayNight,
                    onToggleDayNight = onToggleDayNight,
                    showLuckyEights = showLuckyEights,
                    onToggleLuckyEights = onToggleLuckyEights,
                    showDrizzle = showDrizzle,
                    onToggleDrizzle = onToggleDrizzle
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Test Button
            ActionButton(
                text = "Test",
                onClick = onTest,
                modifier = Modifier.fillMaxWidth(0.85f),
                backgroundColor = colors.backgroundMedium,
                textColor = colors.accent,
                borderColor = colors.accent
            )
        }

        Spacer(modifier = Modifier.height(20.dp))
    }
}

// MARK: - Continue Button (for resuming saved games)

/**
 * Continue button with high contrast against the dark background.
 * Shown only when there's a saved game/progress to resume.
 */
@Composable
private fun ContinueButton(
    onClick: () -> Unit
) {
    // The colours come from the app theme composition local rather than MaterialTheme. The accent
    // and backgroundDark pair gives the inverted, high-contrast look.
    val colors = LocalAppColors.current

    // High-contrast styling: accent background with dark text
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.accent)
            .border(3.dp, colors.highlight)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .semantics(mergeDescendants = false) {
                // The button is marked as a heading with a state description, so accessibility
                // services announce it as a section with "Resume your saved game". Because
                // mergeDescendants is false, the two inner Text nodes stay separate.
                heading()
                stateDescription = "Resume your saved game"
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "CONTINUE",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
                color = colors.backgroundDark
            )
            // The subtitle uses the same dark colour at 70% alpha, so it reads as secondary to
            // CONTINUE.
            Text(
                text = "Resume saved game",
                style = MaterialTheme.typography.bodySmall,
                color = colors.backgroundDark.copy(alpha = 0.7f)
            )
        }
    }
}
