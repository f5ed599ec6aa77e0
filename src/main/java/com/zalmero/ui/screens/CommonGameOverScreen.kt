/*
 * Draws the end-of-game screen from the view model's game state: a result heading, a score card
 * whose figures depend on the game mode, two action buttons, a message bar and an optional ad
 * slot. The state is collected as Compose state, so the screen recomposes whenever the view model
 * emits a new game state. The private StatColumn and ActionButton helpers build the repeated
 * pieces of the card and button list. High-score details come from the caller rather than the
 * state. Navigation is left to the caller through onPlayAgain and onMainMenu.
 */
package com.zalmero.ui.screens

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.model.GameMode
import com.zalmero.ui.components.ForecastBar
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.WeatherGray
import com.zalmero.ui.theme.WeatherWhite
import com.zalmero.viewmodel.GameViewModelInterface

/**
 * When highScore is null the BEST column is left out, and the default adContent draws nothing, so
 * callers without ads or a stored best can omit both.
 */
@Composable
fun CommonGameOverScreen(
    viewModel: GameViewModelInterface,
    onPlayAgain: () -> Unit,
    onMainMenu: () -> Unit,
    isNewHighScore: Boolean = false,
    highScore: Int? = null,
    adContent: @Composable () -> Unit = {}
) {
    val appColors = LocalAppColors.current
    // collectAsState is called without an initial value, so it reads the current value at once and
    // recomposes on each later emission.
    val gameState by viewModel.gameState.collectAsState()

    // The dark, medium, dark vertical gradient sits behind the whole screen, so the edges are
    // darker than the middle.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        appColors.backgroundDark,
                        appColors.backgroundMedium,
                        appColors.backgroundDark
                    )
                )
            )
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(40.dp))

            // The banner appears only when the caller sets the flag. The 20dp spacer after it is
            // always kept, so without the banner the card simply sits higher.
            if (isNewHighScore) {
                Text(
                    text = "🏆 NEW HIGH SCORE! 🏆",
                    color = appColors.highlight,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Black
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(appColors.dataBar)
                    .border(2.dp, appColors.accent, RoundedCornerShape(12.dp))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "FORECAST COMPLETE",
                            color = WeatherGray,
                            style = MaterialTheme.typography.labelMedium,
                            letterSpacing = 2.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // isGameWon picks the title: a won game reads "HIGH PRESSURE!" and every
                        // other outcome reads "GAME OVER".
                        Text(
                            text = if (gameState.isGameWon()) "HIGH PRESSURE!" else "GAME OVER",
                            color = appColors.highlight,
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Black
                        )
                    }
                }

                // This 6dp strip divides the heading from the score. Its gradient mirrors around
                // accentLight, so both ends match.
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

                // In ENDLESS mode the big number is blocksRemoved under "BLOCKS CLEARED" with no
                // degree sign. Every other mode shows score under "FINAL TEMPERATURE", so a score
                // of 42 renders as "42°".
                val isEndless = gameState.gameMode == GameMode.ENDLESS
                val displayScore = if (isEndless) gameState.blocksRemoved else gameState.score
                val scoreLabel = if (isEndless) "BLOCKS CLEARED" else "FINAL TEMPERATURE"

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = scoreLabel,
                        color = WeatherGray,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        text = if (isEndless) "$displayScore" else "$displayScore°",
                        color = appColors.highlight,
                        fontSize = 64.sp,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.displayLarge
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // The row holds two or three columns. MODE is always shown, MOVES appears only
                    // outside endless mode, and BEST appears only when highScore is non-null.
                    // SpaceEvenly spreads whatever columns are present.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        StatColumn("MODE", gameState.gameMode.displayName)
                        if (!isEndless) {
                            StatColumn("MOVES", gameState.moves.toString())
                        }
                        // The best value uses the same degree rule as the headline number, so a
                        // best of 57 reads "57°" in a scored mode and "57" in endless.
                        highScore?.let { hs ->
                            StatColumn("BEST", if (isEndless) "$hs" else "$hs°")
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(40.dp))

            // Start alignment has no visible effect here because each ActionButton fills the
            // column width.
            Column(
                modifier = Modifier.padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                ActionButton("PLAY AGAIN", true, onPlayAgain)
                ActionButton("MAIN MENU", false, onMainMenu)
            }

            // The weighted spacer takes whatever height is left and pushes the message bar and ad
            // slot to the bottom. When nothing is left it shrinks to zero height.
            Spacer(modifier = Modifier.weight(1f))

            // The third message always shows score with a degree sign, whatever the game mode.
            ForecastBar(
                messages = listOf(
                    "JAZZY ON THE 8s",
                    "Robin Vale",
                    "FINAL SCORE: ${gameState.score}°",
                    "THANKS FOR PLAYING"
                )
            )

            // Drawn last, the ad slot sits under the message bar at the very bottom of the column.
            adContent()
        }
    }
}

/**
 * Stacks a small gray label over a bold white value, giving each stat in the score card the same
 * look.
 */
@Composable
private fun StatColumn(label: String, value: String) {
    val colors = LocalAppColors.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = label,
            color = WeatherGray,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = value,
            color = WeatherWhite,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * isPrimary switches three things together: the background gradient, the border colour and the
 * text colour. The primary button uses accent colours with dark text. clip comes before clickable
 * so the touch feedback stays inside the rounded corners. padding comes after clickable, so the
 * vertical padding is part of the tappable area.
 */
@Composable
private fun ActionButton(text: String, isPrimary: Boolean, onClick: () -> Unit) {
    val appColors = LocalAppColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (isPrimary) Brush.horizontalGradient(listOf(appColors.accent, appColors.accentLight))
                else Brush.horizontalGradient(listOf(appColors.gridCell, appColors.backgroundMedium))
            )
            .border(
                2.dp,
                if (isPrimary) appColors.accent else appColors.gridBorder,
                RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (isPrimary) appColors.backgroundDark else WeatherWhite,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
    }
}
