/*
 * Draws a full-screen pause overlay for a mini game: a dimmed backdrop, a centred card with the
 * game name, three action buttons and an audio panel. The composables hold no state of their own,
 * so every displayed value comes in as a parameter and every user action goes out through a
 * callback for the caller to handle. The public menu builds the card and passes its audio
 * parameters unchanged to the private audio section, which draws the music toggle and the volume
 * slider. Both the menu and the audio section use the private button-style helper or their own
 * themed rows, and all of them read colours from the same theme local.
 */
package com.zalmero.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.WeatherGray
import com.zalmero.ui.theme.WeatherWhite

/**
 * Common Mini Game Pause Menu Component
 *
 * Shared UI component for pause and action menus across mini games.
 */
@Composable
fun CommonMiniGamePauseMenu(
    gameName: String,
    onResume: () -> Unit,
    onRestart: () -> Unit,
    onExit: () -> Unit,
    isMusicEnabled: Boolean = true,
    musicVolume: Float = 0.5f,
    onToggleMute: () -> Unit = {},
    onVolumeChange: (Float) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Theme colours are read from the composition local, so the menu follows whatever colour set
    // the surrounding theme provides.
    val appColors = LocalAppColors.current

    // Semi‑transparent background overlay
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.7f))
            .clickable(enabled = false) { },
        contentAlignment = Alignment.Center
    ) {
        // Main menu container with accent color scheme
        Column(
            modifier = Modifier
                .padding(32.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(appColors.dataBar)
                .border(3.dp, appColors.accent, RoundedCornerShape(16.dp)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                // The game name and the fixed title are stacked here, so the name sits above the
                // larger title inside the header box.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The name is shown in capitals, so "Snake" becomes "SNAKE"; Kotlin's
                    // uppercase() does not depend on the device locale.
                    Text(
                        text = gameName.uppercase(),
                        color = WeatherGray,
                        letterSpacing = 2.sp,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "PAUSED",
                        color = appColors.highlight,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp,
                        style = MaterialTheme.typography.headlineMedium
                    )
                }
            }

            // Accent divider
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .background(appColors.accent)
            )

            // Menu options
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Resume Button - Accent color
                MiniGameMenuButton(
                    text = "RESUME",
                    isPrimary = true,
                    onClick = onResume
                )

                // Restart Button - Grid cell color
                MiniGameMenuButton(
                    text = "RESTART",
                    isPrimary = false,
                    onClick = onRestart
                )

                // Exit Button - Grid cell color
                MiniGameMenuButton(
                    text = "EXIT",
                    isPrimary = false,
                    onClick = onExit
                )

                // This extra 8 dp adds to the column's 12 dp spacing, giving 20 dp between the
                // exit button and the audio panel, which sets it apart from the actions.
                Spacer(modifier = Modifier.height(8.dp))

                // Audio Controls Section
                MiniGameAudioSection(
                    isMusicEnabled = isMusicEnabled,
                    musicVolume = musicVolume,
                    onToggleMute = onToggleMute,
                    onVolumeChange = onVolumeChange
                )
            }
        }
    }
}

/**
 * Audio controls section with mute toggle and volume slider
 * - When muted, slider is hidden
 */
@Composable
private fun MiniGameAudioSection(
    isMusicEnabled: Boolean,
    musicVolume: Float,
    onToggleMute: () -> Unit,
    onVolumeChange: (Float) -> Unit
) {
    // The colours must be looked up again here because this is a separate composable with its own
    // read of the theme local.
    val appColors = LocalAppColors.current

    // The modifier order matters: clip comes before background and border, so both follow the 8 dp
    // rounded shape, and the padding comes last, so it insets the content inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(appColors.backgroundDark.copy(alpha = 0.5f))
            .border(1.dp, appColors.gridBorder, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "AUDIO",
            color = WeatherGray,
            letterSpacing = 2.sp,
            style = MaterialTheme.typography.labelSmall
        )
        // The same 8 dp gap is used again below the toggle, so the label, the toggle and the
        // slider are spaced evenly.
        Spacer(modifier = Modifier.height(8.dp))

        // Music Toggle Button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(if (isMusicEnabled) appColors.gridCell else appColors.backgroundDark)
                .border(1.dp, if (isMusicEnabled) appColors.accent else appColors.gridBorder, RoundedCornerShape(6.dp))
                .clickable(onClick = onToggleMute)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The row uses SpaceBetween, so this label stays on the left while the ON/OFF state is
            // pushed to the right edge.
            Text(
                text = "MUSIC",
                color = WeatherWhite,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium
            )
            // The state text and its colour switch on the same flag as the row's fill and border,
            // so every part of the toggle changes together when the caller flips the value.
            Text(
                text = if (isMusicEnabled) "ON" else "OFF",
                color = if (isMusicEnabled) appColors.highlight else WeatherGray,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Volume Slider (shown only when music is on)
        if (isMusicEnabled) {
            // The whole slider row leaves the composition while the music is off, but the volume
            // is still held by the caller, so turning the music back on shows the same level as
            // before.
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "VOL",
                    color = WeatherGray,
                    style = MaterialTheme.typography.labelSmall
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The slider is controlled: it shows only musicVolume and sends drags to
                // onVolumeChange, so the thumb moves only if the caller feeds the new value back
                // in. The weight(1f) modifier gives it all the row width left after the label, the
                // spacers and the percentage.
                Slider(
                    value = musicVolume,
                    onValueChange = onVolumeChange,
                    modifier = Modifier.weight(1f),
                    valueRange = 0f..1f,
                    colors = SliderDefaults.colors(
                        thumbColor = appColors.accent,
                        activeTrackColor = appColors.accent,
                        inactiveTrackColor = appColors.gridBorder
                    )
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The percentage is truncated rather than rounded, so 0.456 shows as "45%". It is
                // taken straight from musicVolume, so a value outside 0 to 1, such as 1.5, shows
                // as "150%". The fixed 36 dp width keeps the slider the same length as the text
                // changes from "5%" to "100%".
                Text(
                    text = "${(musicVolume * 100).toInt()}%",
                    color = appColors.highlight,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.width(36.dp)
                )
            }
        }
    }
}

/**
 * Draws one full-width action button. The primary style fills it with the accent colour and uses
 * dark text for contrast, and the border matches the fill so no separate edge shows. The secondary
 * style uses the grid cell fill, a grid border and white text.
 */
@Composable
private fun MiniGameMenuButton(
    text: String,
    isPrimary: Boolean,
    onClick: () -> Unit
) {
    val appColors = LocalAppColors.current

    // The click handler is added before the padding, so the padded area also responds to taps. The
    // label text is also set as the content description for accessibility services.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isPrimary) appColors.accent else appColors.gridCell)
            .border(2.dp, if (isPrimary) appColors.accent else appColors.gridBorder)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp)
            .semantics { contentDescription = text },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (isPrimary) appColors.backgroundDark else WeatherWhite,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
