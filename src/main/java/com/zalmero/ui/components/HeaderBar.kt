/*
 * Draws a game header in Compose with three stacked bars. The top bar holds a two-line title, a
 * time-or-moves readout, and optional hint and pause buttons. A thin accent strip separates it
 * from a data bar that shows the best score, an optional temperature and the current score. Every
 * value comes from the parameters and the function keeps no state of its own; clicks are only
 * forwarded to the caller's nullable callbacks. The colors mix the palette read from
 * LocalAppColors with fixed theme constants, and two of them depend on comparing score with
 * highScore.
 */
package com.zalmero.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.HotRed
import com.zalmero.ui.theme.WeatherGray
import com.zalmero.ui.theme.WeatherWhite

/**
 * A null highScore, temperature or callback hides or replaces its piece of the header instead of
 * showing a default. The modifier is applied only to the outer Column, so callers can position the
 * whole header but cannot style its inner bars.
 */
@Composable
fun HeaderBar(
    score: Int,
    timeOrMoves: String,
    modifier: Modifier = Modifier,
    highScore: Int? = null,
    temperature: Int? = null,
    onPauseClick: (() -> Unit)? = null,
    onHintClick: (() -> Unit)? = null
) {
    // The palette is read once here and shared by all three bars, so they always draw from the
    // same palette. Because this is a CompositionLocal read, a new palette provided above
    // recomposes this header.
    val appColors = LocalAppColors.current
    
    // Not capped in height: the title wraps to two lines on a phone, and a cap clipped the data bar.
    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Main header
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(appColors.backgroundMedium)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A weighted child is measured after its unweighted siblings, so the title column
                // gets only the width left over once the readout and buttons are placed. A long
                // title therefore wraps here instead of pushing the buttons off the edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "THE PENGUIN CHANNEL",
                        style = MaterialTheme.typography.labelSmall,
                        color = WeatherGray,
                        letterSpacing = 2.sp
                    )
                    Text(
                        text = "JAZZY ON THE 8s",
                        style = MaterialTheme.typography.displaySmall,
                        color = WeatherWhite,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.End
                    ) {
                        Text(
                            text = timeOrMoves,
                            style = MaterialTheme.typography.titleMedium,
                            color = appColors.highlight,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The spacer sits inside the condition, so the 8dp gap exists only when the
                    // button does. With both callbacks null, the readout ends flush against the
                    // bar's right padding.
                    if (onHintClick != null) {
                        Spacer(modifier = Modifier.width(8.dp))
                        // The 48dp square gives a comfortable touch target. The semantics block
                        // supplies a spoken label and a button role, because a screen reader would
                        // otherwise only have the bare "?" glyph to announce.
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .background(appColors.accent)
                                .clickable(onClick = onHintClick)
                                .semantics {
                                    contentDescription = "Show hint"
                                    role = Role.Button
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "?",
                                color = WeatherWhite,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                    // This button is built the same way as the hint button and comes after it, so
                    // when both are present the pause button sits at the far right.
                    if (onPauseClick != null) {
                        Spacer(modifier = Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .background(appColors.accent)
                                .clickable(onClick = onPauseClick)
                                .semantics {
                                    contentDescription = "Pause game"
                                    role = Role.Button
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "☰",
                                color = WeatherWhite,
                                fontSize = 26.sp
                            )
                        }
                    }
                }
            }
        }
        
        // Separator bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .background(appColors.accent)
        )
        
        // Data bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(appColors.dataBar)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The best value turns accent only while the current score is strictly above it.
                // For example, score 120 against highScore 100 is accent, while 100 against 100
                // stays gray.
                if (highScore != null) {
                    Text(
                        text = "BEST: ",
                        style = MaterialTheme.typography.labelMedium,
                        color = WeatherGray
                    )
                    Text(
                        text = "${highScore}°",
                        style = MaterialTheme.typography.titleMedium,
                        color = if (score > highScore) appColors.accent else WeatherGray,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    // Without a best score, this label fills the left slot so the bar keeps its
                    // shape.
                    Text(
                        text = "NO HIGH SCORE",
                        style = MaterialTheme.typography.labelMedium,
                        color = WeatherGray,
                        letterSpacing = 1.sp
                    )
                }
                
                // The weighted spacer takes all the free width, which pins the best-score group to
                // the start and the temperature and score to the end of the row.
                Spacer(modifier = Modifier.weight(1f))
                
                // A null temperature removes the label, the value and the trailing 16dp gap
                // together, so the score then sits alone at the right end.
                if (temperature != null) {
                    Text(
                        text = "TEMP: ",
                        style = MaterialTheme.typography.labelMedium,
                        color = WeatherWhite
                    )
                    Text(
                        text = "${temperature}°",
                        style = MaterialTheme.typography.titleLarge,
                        color = when {
                            // Branches are checked in order, so 10 and below is HotRed, 11 to 25
                            // is accent, and above 25 is highlight. For example, 10 is HotRed and
                            // 26 is highlight; negative values fall in the first branch.
                            temperature <= 10 -> HotRed
                            temperature <= 25 -> appColors.accent
                            else -> appColors.highlight
                        },
                        fontWeight = FontWeight.Bold
                    )
                    
                    // This gap separates temperature from score and exists only when a temperature
                    // is shown.
                    Spacer(modifier = Modifier.width(16.dp))
                }
                
                Text(
                    text = "SCORE: ",
                    style = MaterialTheme.typography.labelMedium,
                    color = WeatherWhite
                )
                // The Polite live region makes accessibility services announce score changes
                // without interrupting current speech. The contentDescription replaces the
                // degree-suffixed visual text with "Score: N". The color uses the same strict
                // comparison as the best value, so both switch to accent together: score 120 with
                // best 100 makes both accent. With no high score at all, the score is always
                // highlight.
                Text(
                    text = "${score}°",
                    modifier = Modifier.semantics {
                        contentDescription = "Score: $score"
                        liveRegion = LiveRegionMode.Polite
                    },
                    style = MaterialTheme.typography.titleLarge,
                    color = if (highScore != null && score > highScore) appColors.accent else appColors.highlight,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
