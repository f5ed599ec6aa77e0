package com.zalmero.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalmero.model.GameMode
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.WeatherGray

// Selectable card for one game mode: title, description and, when present,
// the best score for that mode.
@Composable
private fun GameModeButton(
    mode: GameMode,
    highScore: Int?,
    onClick: () -> Unit
) {
    val colors = LocalAppColors.current
    // Rebuilt only when mode or highScore changes, e.g. "Classic, <description>. Best: 42"; a null
    // score drops the "Best" part.
    val description = remember(mode, highScore) {
        buildString {
            append(mode.displayName)
            append(", ")
            append(mode.description)
            if (highScore != null) append(". Best: $highScore")
        }
    }

    // Background, border and clickable come before padding so the colour, outline and tap area
    // cover the whole card, padding included.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.gridCell)
            .border(2.dp, colors.accent)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp)
            .semantics { contentDescription = description }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight gives the text column only the width left after the score column, so a long
            // description wraps instead of pushing the score off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = mode.displayName,
                    color = colors.highlight,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = mode.description,
                    color = WeatherGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A null highScore leaves out the whole right-hand column, not just its text, so the
            // title and description take the full width.
            if (highScore != null) {
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = "BEST",
                        color = WeatherGray,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The score is shown with a degree sign, while the spoken description gives
                    // the bare number.
                    Text(
                        text = "$highScore°",
                        color = colors.accent,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }
    }
}
