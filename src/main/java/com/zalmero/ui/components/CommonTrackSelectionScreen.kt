/*
 * Renders a full-screen track picker with a header, a count of enabled tracks, a scrollable list
 * of rows and a DONE bar. The caller owns which tracks are enabled and passes them in as a set of
 * list positions; an empty set counts as every track enabled. Taps on a row's name or check box
 * are passed back through onToggleTrack with that position, and nothing changes here. The only
 * state kept locally is which row shows its preview as playing. The row's play button sets it
 * before onPlayPreview is called, and TrackListItem draws each row from the flags computed for it.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalmero.audio.CommonTrackInfo
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.WeatherGray
import com.zalmero.ui.theme.WeatherWhite

/**
 * CommonTrackSelectionScreen - Track selection screen
 * Shows available tracks with toggle selection and play/pause for preview
 */
@Composable
fun CommonTrackSelectionScreen(
    tracks: List<CommonTrackInfo>,
    enabledTracks: Set<Int>,
    onToggleTrack: (Int) -> Unit,
    onClose: () -> Unit,
    onPlayPreview: (Int) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val appColors = LocalAppColors.current
    // Position of the row drawn as playing, or -1 for none. It changes only through the play
    // buttons on this screen. remember keeps it across recompositions but not after the screen
    // leaves composition, when it starts again at -1.
    val currentlyPlayingIndex = remember { mutableIntStateOf(-1) }

    // The outer Box paints the background under the whole screen, so the padding of the inner
    // Column shows the background colour and not whatever lies behind.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(appColors.backgroundDark)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // The small caption and the headline are centred as one block inside the
                // full-width title box.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "THE PENGUIN CHANNEL",
                        style = MaterialTheme.typography.labelSmall,
                        color = WeatherGray,
                        letterSpacing = 2.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "SELECT TRACKS",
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
                    .background(appColors.accent)
            )

            // Gap between the accent divider bar and the instruction text.
            Spacer(modifier = Modifier.height(16.dp))

            // Instructions
            Text(
                text = "Tap track name to enable/disable, tap play to preview",
                style = MaterialTheme.typography.bodyMedium,
                color = WeatherGray,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)
            )

            // Enabled count
            val enabledCount = if (enabledTracks.isEmpty()) tracks.size else enabledTracks.size
            // The count treats an empty enabled set as all tracks, matching the per-row check
            // below. With 5 tracks, an empty set reads "5 of 5" and the set {0, 2} reads "2 of 5".
            Text(
                text = "$enabledCount of ${tracks.size} tracks enabled",
                style = MaterialTheme.typography.labelMedium,
                color = appColors.highlight,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
            )

            // The list below takes weight(1f), so it absorbs all leftover height and keeps the
            // DONE bar pinned at the bottom.
            Spacer(modifier = Modifier.height(8.dp))

            // Track list
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(appColors.dataBar.copy(alpha = 0.5f))
                    .border(2.dp, appColors.gridBorder, RoundedCornerShape(12.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are addressed by position only and have no keys. The index given to
                // onToggleTrack and onPlayPreview is therefore the track's place in the current
                // list.
                items(tracks.size) { index ->
                    val track = tracks[index]
                    // Same empty-means-all rule as the count. Once the set holds any index, only
                    // the listed positions show as enabled.
                    val isEnabled = enabledTracks.isEmpty() || enabledTracks.contains(index)
                    // Being enabled and being played are independent, so a disabled track can
                    // still be previewed.
                    val isCurrentlyPlaying = currentlyPlayingIndex.value == index

                    // The onPlay lambda captures isCurrentlyPlaying from this composition. Tapping
                    // the playing row clears the marker to -1, and tapping another row moves it
                    // there, which un-highlights the previous row. In both cases onPlayPreview
                    // gets the same index, so the caller must tell play and stop apart on its own.
                    TrackListItem(
                        track = track,
                        isEnabled = isEnabled,
                        isPlaying = isCurrentlyPlaying,
                        onToggle = { onToggleTrack(index) },
                        onPlay = {
                            currentlyPlayingIndex.value = if (isCurrentlyPlaying) -1 else index
                            onPlayPreview(index)
                        }
                    )
                }
            }

            // Keeps the list's border clear of the DONE bar.
            Spacer(modifier = Modifier.height(16.dp))

            // Close button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(appColors.accent)
                    .clickable(onClick = onClose)
                    .padding(horizontal = 0.dp, vertical = 18.dp)
                    .semantics { contentDescription = "Done selecting tracks" },
                contentAlignment = Alignment.Center
            ) {
                // The label uses the background colour so it contrasts with the accent fill of the
                // bar.
                Text(
                    text = "DONE",
                    style = MaterialTheme.typography.titleMedium,
                    color = appColors.backgroundDark,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Draws one track row. It holds no state and turns the isEnabled and isPlaying flags into colours,
 * icons and click targets.
 */
@Composable
private fun TrackListItem(
    track: CommonTrackInfo,
    isEnabled: Boolean,
    isPlaying: Boolean,
    onToggle: () -> Unit,
    onPlay: () -> Unit
) {
    val appColors = LocalAppColors.current

    // The row itself is not clickable. Only the play circle, the name column and the check box
    // react to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(
                if (isEnabled) appColors.gridCell
                else appColors.backgroundDark.copy(alpha = 0.7f)
            )
            .border(
                2.dp,
                when {
                    // The border colour is chosen in priority order, so a playing row shows the
                    // highlight even when it is also enabled or disabled.
                    isPlaying -> appColors.highlight
                    isEnabled -> appColors.accent
                    else -> appColors.gridBorder
                },
                RoundedCornerShape(10.dp)
            )
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Play/pause button
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(if (isPlaying) appColors.highlight else appColors.accent)
                .border(2.dp, if (isPlaying) appColors.highlight else appColors.accentLight, CircleShape)
                .clickable(onClick = onPlay)
                .semantics { contentDescription = if (isPlaying) "Pause track" else "Play track" },
            contentAlignment = Alignment.Center
        ) {
            // Shows a square while playing and a triangle otherwise, matching the content
            // description set just above for accessibility services.
            Text(
                text = if (isPlaying) "■" else "▶",
                color = appColors.backgroundDark,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Fixed gap so the name never touches the 48dp play button.
        Spacer(modifier = Modifier.width(12.dp))

        // Track name
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onToggle)
        ) {
            // The name column takes weight(1f), so long names use the space between the play
            // button and the fixed 32dp check box.
            Text(
                text = track.displayName,
                style = MaterialTheme.typography.titleMedium,
                color = if (isEnabled) WeatherWhite else WeatherGray,
                fontWeight = if (isEnabled) FontWeight.Bold else FontWeight.Normal
            )

            // Adds a second label line only for tracks flagged isHidden. Other rows keep a single
            // line of text.
            if (track.isHidden) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "UNLOCKED",
                    style = MaterialTheme.typography.labelSmall,
                    color = appColors.highlight,
                    letterSpacing = 1.sp
                )
            }
        }

        // Checkbox indicator
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (isEnabled) appColors.accent else appColors.backgroundDark)
                .border(
                    2.dp,
                    if (isEnabled) appColors.highlight else appColors.gridBorder,
                    RoundedCornerShape(6.dp)
                )
                .clickable(onClick = onToggle),
            contentAlignment = Alignment.Center
        ) {
            // When the track is disabled the box stays empty and shows only its border and dark
            // fill. The box calls the same onToggle as the name column, so either one flips the
            // track.
            if (isEnabled) {
                Text(
                    text = "✓",
                    color = appColors.backgroundDark,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
