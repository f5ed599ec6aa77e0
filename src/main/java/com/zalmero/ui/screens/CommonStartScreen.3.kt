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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalmero.ui.theme.LocalAppColors

/**
 * Tappable card showing a mini-game's title, description, optional best score
 * and a play arrow.
 */
@Composable
private fun MiniGameButton(
    title: String,
    description: String,
    highScore: Int? = null,
    onClick: () -> Unit
) {
    val ac = LocalAppColors.current
    // Spoken label for the card, e.g. title "Rain", description "Guess tomorrow", highScore 12
    // gives "Rain, Guess tomorrow. Best: 12"; with null the Best part is dropped.
    val contentDesc = buildString {
        append(title)
        append(", ")
        append(description)
        if (highScore != null) {
            append(". Best: ")
            append(highScore)
        }
    }
    // The semantics description is applied after clickable and padding so the whole card reads as
    // one labelled button; it repeats the visible text, so changes to the shown text should be
    // mirrored in contentDesc.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ac.dataBar)
            .border(1.dp, ac.gridBorder)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .semantics { contentDescription = contentDesc },
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title and description take the leftover width, so long text
            // wraps instead of pushing the score and arrow off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = ac.highlight,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = description,
                    color = com.zalmero.ui.theme.weatherGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A null highScore hides the BEST column entirely; zero is still shown as a score.
            if (highScore != null) {
                Column(
                    modifier = Modifier.padding(end = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    Text(
                        text = "BEST",
                        color = com.zalmero.ui.theme.weatherGray,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        text = highScore.toString(),
                        color = ac.accent,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
            }
            // The arrow stays at the end of the row because of SpaceBetween and the weighted
            // column before it.
            Text(
                text = "▶",
                color = ac.accent,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
