/*
 * Draws the start screen's options panel as a strip of tabs, a scrolling page for the chosen tab
 * and a close button at the bottom. The chosen tab is the only state held here. Theme flags and
 * callbacks are gathered into a list, so the EFFECTS page can filter them by unlock and detect
 * when nothing is shown. The row and button composables further down are the building blocks each
 * page is made of.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.WeatherGray
import com.zalmero.ui.theme.WeatherWhite

/**
 * Options overlay of the start screen, in PauseMenu's panel, with one page per OptionsTab:
 * AUDIO (music, tracks, sound effects, music sync), EFFECTS (drizzle, snow and the themes, each
 * shown once unlocked) and EXTRAS (achievements once any secret is unlocked, factory reset).
 * All state is hoisted: the caller feeds every changed value back in.
 */
@Composable
fun OptionsMenu(
    onClose: () -> Unit,
    isMusicEnabled: Boolean,
    musicVolume: Float,
    onMusicEnabledChanged: () -> Unit,
    onMusicVolumeChanged: (Float) -> Unit,
    totalTracksCount: Int,
    enabledTracksCount: Int,
    onSelectTracks: () -> Unit,
    hasUnlockedSecrets: Boolean,
    onViewAchievements: () -> Unit,
    isPurpleThemeUnlocked: Boolean,
    isPurpleThemeEnabled: Boolean,
    onPurpleThemeToggle: (Boolean) -> Unit,
    isZombieThemeUnlocked: Boolean,
    isZombieThemeEnabled: Boolean,
    onZombieThemeToggle: (Boolean) -> Unit,
    isCodeFallThemeUnlocked: Boolean,
    isCodeFallThemeEnabled: Boolean,
    onCodeFallThemeToggle: (Boolean) -> Unit,
    isWinterThemeUnlocked: Boolean,
    isWinterThemeEnabled: Boolean,
    onWinterThemeToggle: (Boolean) -> Unit,
    isInvertedThemeUnlocked: Boolean,
    isInvertedThemeEnabled: Boolean,
    onInvertedThemeToggle: (Boolean) -> Unit,
    isCodeRedThemeUnlocked: Boolean,
    isCodeRedThemeEnabled: Boolean,
    onCodeRedThemeToggle: (Boolean) -> Unit,
    isDrizzleUnlocked: Boolean,
    isDrizzleEnabled: Boolean,
    onDrizzleToggle: (Boolean) -> Unit,
    isSnowUnlocked: Boolean,
    isSnowEnabled: Boolean,
    onSnowToggle: (Boolean) -> Unit,
    sfxVolume: Float,
    onSfxVolumeChanged: (Float) -> Unit,
    isMusicSyncEnabled: Boolean,
    onMusicSyncEnabledChanged: (Boolean) -> Unit,
    drizzleVolume: Float,
    onDrizzleVolumeChanged: (Float) -> Unit,
    snowVolume: Float,
    onSnowVolumeChanged: (Float) -> Unit,
    onFactoryReset: () -> Unit
) {
    val appColors = LocalAppColors.current
    // This uses remember rather than rememberSaveable, so the page returns to AUDIO whenever the
    // menu leaves composition or the activity is recreated.
    var selectedTab by remember { mutableStateOf(OptionsTab.AUDIO) }
    // Label, unlocked, enabled and toggle of each theme, in the order they are listed
    val themes = listOf(
        ThemeOption("PURPLE CHAOS", isPurpleThemeUnlocked, isPurpleThemeEnabled, onPurpleThemeToggle),
        ThemeOption("ZOMBIE", isZombieThemeUnlocked, isZombieThemeEnabled, onZombieThemeToggle),
        ThemeOption("CODE FALL", isCodeFallThemeUnlocked, isCodeFallThemeEnabled, onCodeFallThemeToggle),
        ThemeOption("WINTER", isWinterThemeUnlocked, isWinterThemeEnabled, onWinterThemeToggle),
        ThemeOption("INVERTED", isInvertedThemeUnlocked, isInvertedThemeEnabled, onInvertedThemeToggle),
        ThemeOption("CODE RED", isCodeRedThemeUnlocked, isCodeRedThemeEnabled, onCodeRedThemeToggle)
    )

    MenuPanel(title = "OPTIONS") {
        // Tabs
        Row(modifier = Modifier.fillMaxWidth()) {
            // Tabs appear in the enum's declaration order with equal weight. A new OptionsTab
            // entry gets a tab here and needs its own branch in the when below.
            OptionsTab.entries.forEach { tab ->
                val isSelected = tab == selectedTab
                // The selected tab is filled with the accent colour, and its label switches to the
                // dark background colour for contrast.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(if (isSelected) appColors.accent else appColors.gridCell)
                        .border(1.dp, appColors.gridBorder)
                        .clickable { selectedTab = tab }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = tab.title,
                        style = MaterialTheme.typography.labelMedium,
                        color = if (isSelected) appColors.backgroundDark else WeatherWhite,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // The page scrolls on its own so the close button stays in view
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The scroll state belongs to the Column around this when, so the scroll position
            // carries over when the tab changes.
            when (selectedTab) {
                OptionsTab.AUDIO -> {
                    // onToggleMute takes no value, so the caller flips the music flag itself.
                    AudioControlsSection(
                        isMusicEnabled = isMusicEnabled,
                        musicVolume = musicVolume,
                        onToggleMute = onMusicEnabledChanged,
                        onVolumeChange = onMusicVolumeChanged
                    )
                    // Shows the counts as given. For example, 3 enabled of 5 tracks reads "SELECT
                    // TRACKS (3 of 5)".
                    OptionsMenuButton(
                        text = "SELECT TRACKS ($enabledTracksCount of $totalTracksCount)",
                        onClick = onSelectTracks
                    )
                    // "SFX" fits the default 32dp label width that lines up the sliders.
                    OptionsVolumeRow(label = "SFX", volume = sfxVolume, onVolumeChange = onSfxVolumeChanged)
                    // The negated current value is passed, so the callback receives the state
                    // wanted after the tap. The drizzle, snow and theme toggles below follow the
                    // same rule.
                    OptionsToggleRow(label = "MUSIC SYNC", isOn = isMusicSyncEnabled) {
                        onMusicSyncEnabledChanged(!isMusicSyncEnabled)
                    }
                }
                OptionsTab.EFFECTS -> {
                    // Drizzle and snow each show a toggle and their own volume row only once
                    // unlocked. Both volume rows are labelled VOL, so only their position tells
                    // them apart.
                    if (isDrizzleUnlocked) {
                        OptionsToggleRow(label = "DRIZZLE", isOn = isDrizzleEnabled) { onDrizzleToggle(!isDrizzleEnabled) }
                        OptionsVolumeRow(label = "VOL", volume = drizzleVolume, onVolumeChange = onDrizzleVolumeChanged)
                    }
                    if (isSnowUnlocked) {
                        OptionsToggleRow(label = "SNOW", isOn = isSnowEnabled) { onSnowToggle(!isSnowEnabled) }
                        OptionsVolumeRow(label = "VOL", volume = snowVolume, onVolumeChange = onSnowVolumeChanged)
                    }
                    // Themes keep the order of the list above, and locked ones are skipped
                    // entirely.
                    themes.filter { it.isUnlocked }.forEach { theme ->
                        OptionsToggleRow(label = theme.label, isOn = theme.isEnabled) { theme.onToggle(!theme.isEnabled) }
                    }
                    // The placeholder appears only when drizzle, snow and all six themes are
                    // locked, so this page is never left empty.
                    if (!isDrizzleUnlocked && !isSnowUnlocked && themes.none { it.isUnlocked }) {
                        Text(
                            text = "NOTHING UNLOCKED YET",
                            style = MaterialTheme.typography.labelSmall,
                            color = WeatherGray,
                            letterSpacing = 2.sp
                        )
                    }
                }
                OptionsTab.EXTRAS -> {
                    // Achievements stay hidden until a secret is unlocked. The factory reset
                    // button is shown on this tab in every case and calls its callback directly.
                    if (hasUnlockedSecrets) {
                        OptionsMenuButton(text = "ACHIEVEMENTS", onClick = onViewAchievements)
                    }
                    OptionsMenuButton(text = "FACTORY RESET", onClick = onFactoryReset)
                }
            }
        }

        // Close button, the primary button of the panel
        Box(modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 20.dp)) {
            // Padding is set on the start, end and bottom only, because the scrolling page above
            // already pads its own bottom edge.
            PauseMenuButton(text = "CLOSE", isPrimary = true, onClick = onClose)
        }
    }
}

/**
 * A holder for one theme row, rebuilt from the parameters on each recomposition of OptionsMenu.
 */
private class ThemeOption(
    val label: String,
    val isUnlocked: Boolean,
    val isEnabled: Boolean,
    val onToggle: (Boolean) -> Unit
)

/**
 * ON/OFF row, the music toggle of AudioControlsSection among them; a tap calls onToggle.
 */
@Composable
internal fun OptionsToggleRow(label: String, isOn: Boolean, modifier: Modifier = Modifier, onToggle: () -> Unit) {
    /**
     * The whole row is the click target. The ON state shows three ways: the cell background, an
     * accent border and the highlighted ON text.
     */
    val appColors = LocalAppColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (isOn) appColors.gridCell else appColors.backgroundDark)
            .border(1.dp, if (isOn) appColors.accent else appColors.gridBorder)
            .clickable(onClick = onToggle)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = WeatherWhite,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = if (isOn) "ON" else "OFF",
            style = MaterialTheme.typography.bodyMedium,
            color = if (isOn) appColors.highlight else WeatherGray,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Labelled 0..1 slider with a percentage, the volume row of AudioControlsSection among them. The
 * label's default width lines up the sliders of rows stacked in the options.
 */
@Composable
internal fun OptionsVolumeRow(
    label: String,
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    labelModifier: Modifier = Modifier.width(32.dp)
) {
    val appColors = LocalAppColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Callers can widen the label by passing another labelModifier, at the cost of no longer
        // lining up with rows that use the default.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = WeatherGray,
            modifier = labelModifier
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The slider shows whatever volume it is given and sends every drag step straight to
        // onVolumeChange, so the caller must hold the value in state for the thumb to move;
        // valueRange matches the 0..1 scale used for the percentage label.
        Slider(
            modifier = Modifier.weight(1f),
            value = volume,
            onValueChange = onVolumeChange,
            valueRange = 0f..1f,
            colors = SliderDefaults.colors(
                thumbColor = appColors.accent,
                activeTrackColor = appColors.accent,
                inactiveTrackColor = appColors.gridBorder
            )
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The percentage truncates rather than rounds, for example 0.505 shows as 50% and 0.999
        // as 99%; only exactly 1.0 shows 100%. The fixed 36dp width keeps the slider from
        // resizing as the label goes from one to three digits.
        Text(
            text = "${(volume * 100).toInt()}%",
            style = MaterialTheme.typography.labelSmall,
            color = appColors.highlight,
            modifier = Modifier.width(36.dp)
        )
    }
}

/**
 * Page buttons use the non-primary PauseMenuButton style, which sets them apart from the primary
 * CLOSE button.
 */
@Composable
internal fun OptionsMenuButton(text: String, onClick: () -> Unit) =
    PauseMenuButton(text = text, isPrimary = false, onClick = onClick)
