/*
 * Draws the in-game pause overlay: PauseMenu hands a column of four action buttons and an audio
 * block to MenuPanel, which supplies the dimmed full-screen backdrop, the framed card, the
 * two-line header and the gradient divider. No state is held here; every action is a callback from
 * the caller, and the music flag and volume shown are only what the caller last passed, so a tap
 * changes the display only after the caller updates those values and recomposition runs. Each
 * composable reads its colors from LocalAppColors on its own.
 */
package com.zalmero.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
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
 * Pause menu overlay with game options.
 * Styled with game colors: dataBar background, accent borders, highlight header.
 */
@Composable
fun PauseMenu(
    onResume: () -> Unit,
    onRestart: () -> Unit,
    onSaveGame: () -> Unit,
    onMainMenu: () -> Unit,
    isMusicEnabled: Boolean = true,
    musicVolume: Float = 0.5f,
    onToggleMute: () -> Unit = {},
    onVolumeChange: (Float) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The incoming modifier goes to MenuPanel, so it applies to the full-screen backdrop Box, not
    // to the card or the buttons.
    MenuPanel(title = "PAUSED", modifier = modifier) {
        // Menu buttons
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Resume button (primary)
            PauseMenuButton(
                text = "RESUME",
                isPrimary = true,
                onClick = onResume
            )

            // Restart button
            PauseMenuButton(
                text = "RESTART",
                isPrimary = false,
                onClick = onRestart
            )

            // Save Game button
            PauseMenuButton(
                text = "SAVE GAME",
                isPrimary = false,
                onClick = onSaveGame
            )

            // Main Menu button
            PauseMenuButton(
                text = "MAIN MENU",
                isPrimary = false,
                onClick = onMainMenu
            )

            // Audio controls section
            Spacer(modifier = Modifier.height(8.dp))
            // With the defaults, a caller that passes no audio arguments gets a MUSIC row that
            // reads on, a volume row at 0.5, and taps that only call the empty default lambdas.
            AudioControlsSection(
                isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                onToggleMute = onToggleMute,
                onVolumeChange = onVolumeChange
            )
        }
    }
}

/**
 * The dimmed backdrop and the panel of the pause menu, with its title and divider, which
 * OptionsMenu shares; [content] follows the divider.
 */
@Composable
internal fun MenuPanel(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Read at composition, so a change to the provided colors recomposes this panel with the new
    // values.
    val appColors = LocalAppColors.current
    // fillMaxSize comes before background, so the 70 percent black tint covers the whole area
    // given to the menu and dims whatever is drawn beneath it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.7f))
            .clickable(enabled = false) { }, // Dimmed full-screen backdrop
        contentAlignment = Alignment.Center
    ) {
        // The modifier order matters: padding first leaves a 32 dp margin outside the card, clip
        // before background rounds the fill's corners, and border last draws the 3 dp accent
        // outline on the same 16 dp shape over the fill's edge.
        Column(
            modifier = Modifier
                .padding(32.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(appColors.dataBar)
                .border(3.dp, appColors.accent, RoundedCornerShape(16.dp)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Title
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                // The fixed channel line always sits above the caller's title, so every menu built
                // on this panel shows the same header.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "THE PENGUIN CHANNEL",
                        style = MaterialTheme.typography.labelSmall,
                        color = WeatherGray,
                        letterSpacing = 2.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The title takes the highlight color and black weight, while the line above
                    // stays gray, which sets it apart as the main heading.
                    Text(
                        text = title,
                        style = MaterialTheme.typography.headlineMedium,
                        color = appColors.highlight,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp
                    )
                }
            }

            // Divider
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(
                                appColors.accentDark,
                                appColors.accent,
                                appColors.accentLight,
                                appColors.accent,
                                appColors.accentDark
                            )
                        )
                    )
            )

            // The content lambda runs in this Column's scope, so its children stack below the
            // divider and are centered horizontally unless they fill the width.
            content()
        }
    }
}

/**
 * Audio controls section with music toggle and volume slider.
 */
@Composable
internal fun AudioControlsSection(
    isMusicEnabled: Boolean,
    musicVolume: Float,
    onToggleMute: () -> Unit,
    onVolumeChange: (Float) -> Unit
) {
    // The section's own colors come from the same theme values as the panel, so its translucent
    // dark fill and grid border match the surrounding card.
    val appColors = LocalAppColors.current
    // padding comes last, so the 12 dp inset is inside the 1 dp border and the rounded
    // half-transparent fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(appColors.backgroundDark.copy(alpha = 0.5f))
            .border(1.dp, appColors.gridBorder, RoundedCornerShape(8.dp))
            .padding(12.dp)
    ) {
        // This small gray caption uses the same style and spacing as the channel line in the panel
        // header.
        Text(
            text = "AUDIO",
            style = MaterialTheme.typography.labelSmall,
            color = WeatherGray,
            letterSpacing = 2.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Music toggle
        OptionsToggleRow(
            label = "MUSIC",
            isOn = isMusicEnabled,
            onToggle = onToggleMute,
            modifier = Modifier.semantics {
                // The description follows the current state and names the action a tap will
                // take, so it must be kept in step with the ON/OFF text of the row.
                contentDescription = if (isMusicEnabled) "Music on, tap to mute" else "Music off, tap to unmute"
            }
        )

        // Volume slider (only show when music is enabled)
        if (isMusicEnabled) {
            // The spacer and volume row exist only while music is enabled; after a mute they leave
            // composition and the section shrinks to the caption and toggle.
            Spacer(modifier = Modifier.height(8.dp))
            // An empty Modifier is passed as labelModifier, so the label gets no extra sizing from
            // here.
            OptionsVolumeRow(label = "VOL", volume = musicVolume, onVolumeChange = onVolumeChange, labelModifier = Modifier)
        }
    }
}

/**
 * A full-width button: primary uses accent fill and border with dark text, others use gridCell
 * fill, gridBorder outline and white text; clickable comes before padding, so the whole 14 dp
 * padded height responds to taps.
 */
@Composable
internal fun PauseMenuButton(
    text: String,
    isPrimary: Boolean,
    onClick: () -> Unit
) {
    val appColors = LocalAppColors.current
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
        // The visible text and the semantics description share the same string, so renaming a
        // button changes both at once.
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium,
            color = if (isPrimary) appColors.backgroundDark else WeatherWhite,
            fontWeight = FontWeight.Bold
        )
    }
}
