/*
 * Builds the secret archive screen from a SecretsManager: the main composable reads the secret
 * list, counts, third-layer unlock ids and achievement ids, then lays out a header, one scrolling
 * list with three sections and a bottom back button. Secret rows are clickable only when unlocked
 * and pass the secret id to onSelectSecret, while unlock and achievement rows are display-only.
 * Those two sections take their names and descriptions from this file's own maps and mark a row
 * unlocked when its key is in the matching manager collection. secretGameIds maps a secret id to a
 * game id so an unlocked game secret can show its high score.
 */
package com.zalmero.ui.screens.secrets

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.data.SecretsManager
import com.zalmero.ui.theme.LocalAppColors

/**
 * CommonSecretMenuScreen - Scrollable list of all secrets, third-layer unlocks and achievements.
 */
@Composable
fun CommonSecretMenuScreen(
    secretsManager: SecretsManager,
    onBack: () -> Unit,
    onSelectSecret: (String) -> Unit,
) {
    val colors = LocalAppColors.current
    // The five manager reads run directly in the composable body with no remember, so they run
    // again on every recomposition; the unlock and achievement collections are only used for
    // membership tests further down.
    val allSecrets = secretsManager.getAllSecrets()
    // The count and total come from separate manager calls rather than from allSecrets, so the
    // header counter relies on the manager keeping them consistent with the list.
    val unlockedCount = secretsManager.getUnlockedCount()
    val totalSecrets = secretsManager.getTotalSecrets()
    val thirdLayerUnlocks = secretsManager.getThirdLayerUnlocks()
    val achievements = secretsManager.getAchievements()

    // The three-stop vertical gradient runs dark, medium, dark, so the middle band of the screen
    // is the lightest.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        colors.backgroundDark,
                        colors.backgroundMedium,
                        colors.backgroundDark,
                    )
                )
            )
    ) {
        // The list below takes weight(1f), so it fills whatever height is left after the header
        // and footer and scrolls inside it, keeping the back button on screen however long the
        // list gets.
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top gap of 32dp pushes the header down from the screen edge.
            Spacer(modifier = Modifier.height(32.dp))

            // The small label is drawn in the accent colour at 70% alpha with wide letter spacing,
            // above the main title.
            Text(
                text = "[ CLASSIFIED ]",
                style = MaterialTheme.typography.labelSmall,
                color = colors.accent.copy(alpha = 0.7f),
                letterSpacing = 4.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "SECRET ARCHIVES",
                style = MaterialTheme.typography.headlineMedium,
                color = colors.highlight,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            // With 3 secrets unlocked out of 6 this reads "3 / 6 DISCOVERED".
            Text(
                text = "$unlockedCount / $totalSecrets DISCOVERED",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textSecondary
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Scrollable list of all secrets
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each entry is destructured as a pair of secret and unlocked flag. The high score
                // is looked up only for unlocked game secrets, under the id of the game the secret
                // opens, so a locked row never shows a score badge even if a score exists.
                items(allSecrets) { (secret, isUnlocked) ->
                    SecretItem(
                        secret = secret,
                        isUnlocked = isUnlocked,
                        highScore = if (isUnlocked) secretGameIds[secret.id]?.let { secretsManager.getSecretGameHighScore(it) } else null,
                        onClick = { onSelectSecret(secret.id) }
                    )
                }

                // Third-layer unlockable items section
                item {
                    // The spacer sits inside the header item, so it stacks on the list's 12dp item
                    // spacing: the gap above UNLOCKS is 12 + 24 = 36dp.
                    Spacer(modifier = Modifier.height(24.dp))
                    SectionHeader("UNLOCKS")
                }
                // mapOf keeps insertion order, so unlock rows appear in the order the map declares
                // them. Every entry is listed whether earned or not. Each Map.Entry destructures
                // into the unlock id and a Pair of name and description.
                items(thirdLayerUnlockInfo.entries.toList()) { (id, info) ->
                    ThirdLayerItem(
                        name = info.first,
                        description = info.second,
                        isUnlocked = id in thirdLayerUnlocks
                    )
                }

                // Achievements section
                item {
                    // As above, the gap before ACHIEVEMENTS is the 12dp list spacing plus this
                    // 16dp spacer, 28dp in all.
                    Spacer(modifier = Modifier.height(16.dp))
                    SectionHeader("ACHIEVEMENTS")
                }
                // Achievements follow the same pattern: every declared entry in map order,
                // unlocked when its id is among the manager's achievements.
                items(achievementInfo.entries.toList()) { (id, info) ->
                    AchievementItem(
                        name = info.first,
                        description = info.second,
                        isUnlocked = id in achievements
                    )
                }
            }

            // Fixed gap between the scrolling list and the back button.
            Spacer(modifier = Modifier.height(16.dp))

            // Back button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.dataBar)
                    .border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp))
                    .clickable { onBack() },
                contentAlignment = Alignment.Center
            ) {
                // The whole 48dp box is the tap target. The clip comes before background and
                // clickable so the fill and the press feedback stay inside the rounded corners.
                Text(
                    text = "RETURN TO SURFACE",
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.textSecondary,
                    fontWeight = FontWeight.Medium
                )
            }

            // Bottom gap keeps the button off the screen edge.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Individual secret item in the list
 */
@Composable
private fun SecretItem(
    secret: SecretsManager.Secret,
    isUnlocked: Boolean,
    highScore: Int?,
    onClick: () -> Unit
) {
    // Unlocked rows get a gradient fill, an accent-to-highlight border and tap handling; locked
    // rows get flat colours, masked text and no click. The modifier order puts padding after
    // clickable, so the padded margin is part of the tap area too.
    val colors = LocalAppColors.current

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (isUnlocked) {
                    Brush.horizontalGradient(
                        colors = listOf(
                            colors.gridCell,
                            colors.backgroundMedium
                        )
                    )
                } else {
                    // The locked fill is a gradient between two identical colours, which draws as
                    // a solid fill; both branches return a Brush, so a single background(brush)
                    // call covers both states.
                    Brush.horizontalGradient(
                        colors = listOf(
                            colors.dataBar,
                            colors.dataBar
                        )
                    )
                }
            )
            .border(
                width = 2.dp,
                brush = if (isUnlocked) {
                    // clickable(enabled = isUnlocked) further down means a locked row ignores
                    // taps, so onSelectSecret only ever receives ids of unlocked secrets.
                    Brush.horizontalGradient(colors = listOf(colors.accent, colors.highlight))
                } else {
                    // Same two-identical-colour trick as the fill, so the border call always
                    // receives a Brush.
                    Brush.horizontalGradient(colors = listOf(colors.gridBorder, colors.gridBorder))
                },
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(enabled = isUnlocked, onClick = onClick)
            .padding(16.dp)
    ) {
        // Row layout: fixed 40dp icon, then the text column weighted to take the free width, then
        // the optional score badge and arrow at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Status icon
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (isUnlocked) colors.accent.copy(alpha = 0.3f) else colors.backgroundDark
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon box shows a check mark when unlocked and a padlock when locked, on a
                // tinted or dark square.
                Text(
                    text = if (isUnlocked) "✓" else "🔒",
                    fontSize = 20.sp
                )
            }

            // Secret info
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                // A locked secret hides its real name behind "???".
                Text(
                    text = if (isUnlocked) secret.name else "???",
                    style = MaterialTheme.typography.titleMedium,
                    color = if (isUnlocked) colors.highlight else colors.textSecondary,
                    fontWeight = FontWeight.Bold
                )
                // The hint is replaced by a fixed prompt while locked, so nothing about the secret
                // is revealed before unlock.
                Text(
                    text = if (isUnlocked) secret.hint else "Enter the correct combination...",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textSecondary.copy(alpha = 0.7f)
                )
            }

            // Score badge
            if (isUnlocked && highScore != null) {
                // The badge needs both conditions. The caller already passes null for locked rows,
                // and also for secrets missing from secretGameIds or with no saved score, so those
                // rows show no badge.
                Column(
                    modifier = Modifier.padding(end = 8.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    Text(
                        text = "BEST",
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.textSecondary
                    )
                    Text(
                        text = "$highScore",
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.accent,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Arrow for unlocked
            if (isUnlocked) {
                // The trailing arrow only appears on rows that can be tapped.
                Text(
                    text = "→",
                    fontSize = 24.sp,
                    color = colors.accent
                )
            }
        }
    }
}

/**
 * Section header for grouping items
 */
@Composable
internal fun SectionHeader(title: String) {
    // Declared internal rather than private, so other files in the same module can reuse the
    // header style.
    val colors = LocalAppColors.current
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        color = colors.textSecondary,
        letterSpacing = 2.sp
    )
}

/**
 * Third-layer unlockable item display
 */
@Composable
private fun ThirdLayerItem(name: String, description: String, isUnlocked: Boolean) {
    // Display-only row: it has no click handler, only the locked and unlocked styling with an
    // accent-tinted border when earned.
    val colors = LocalAppColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isUnlocked) colors.gridCell.copy(alpha = 0.5f) else colors.dataBar)
            .border(1.dp, if (isUnlocked) colors.accent.copy(alpha = 0.5f) else colors.gridBorder, RoundedCornerShape(8.dp))
            .padding(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (isUnlocked) colors.accent.copy(alpha = 0.3f) else colors.backgroundDark),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (isUnlocked) "✓" else "🔒",
                    fontSize = 16.sp
                )
            }
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                Text(
                    text = if (isUnlocked) name else "???",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isUnlocked) colors.highlight else colors.textSecondary,
                    fontWeight = FontWeight.Medium
                )
                // While locked, both name and description are masked, so the player does not see
                // the requirement.
                Text(
                    text = if (isUnlocked) description else "Unlock to reveal...",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textSecondary.copy(alpha = 0.7f)
                )
            }
        }
    }
}

/**
 * Achievement item display
 */
@Composable
private fun AchievementItem(name: String, description: String, isUnlocked: Boolean) {
    // Achievement rows use the highlight colour for the border and icon tint and a star instead of
    // a check mark, which sets them apart from unlock rows.
    val colors = LocalAppColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isUnlocked) colors.gridCell.copy(alpha = 0.5f) else colors.dataBar)
            .border(1.dp, if (isUnlocked) colors.highlight.copy(alpha = 0.5f) else colors.gridBorder, RoundedCornerShape(8.dp))
            .padding(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (isUnlocked) colors.highlight.copy(alpha = 0.3f) else colors.backgroundDark),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (isUnlocked) "⭐" else "🔒",
                    fontSize = 16.sp
                )
            }
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                Text(
                    text = if (isUnlocked) name else "???",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isUnlocked) colors.highlight else colors.textSecondary,
                    fontWeight = FontWeight.Medium
                )
                // Unlike unlock rows, the description shows even while locked, so the requirement
                // is visible before the achievement is earned.
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textSecondary.copy(alpha = 0.7f)
                )
            }
        }
    }
}

/**
 * Keys are unlock ids tested against getThirdLayerUnlocks(). Each value pairs a display name with
 * its requirement text, and declaration order is display order. Some ids share a requirement, such
 * as the winter theme and track, but each id is still checked on its own.
 */
private val thirdLayerUnlockInfo = mapOf(
    "breakout_theme" to ("Purple Theme" to "Beat Breakout level 1"),
    "snake_tracks" to ("Overcast Overpass I" to "Reach snake length 10"),
    "pong_track_select" to ("Overcast Overpass II" to "7-point lead in Pong"),
    "dev_room_track" to ("Neon Forecast" to "Visit Developer Room"),
    "purple_remix" to ("Purple Remix" to "Enable purple theme"),

    "zombie_theme" to ("Zombie Theme" to "Score 1000+ in Virus"),
    "codefall_theme" to ("Code Fall Theme" to "Visit Virus game"),
    "winter_theme" to ("Winter Theme" to "Winter Night combo"),
    "codered_theme" to ("Code Red Theme" to "Score 666 in Survival"),
    "virus_track" to ("Virus Track" to "Play Virus game"),
    "winter_track" to ("Winter Track" to "Winter Night combo"),
    "codered_track" to ("Code Red Track" to "Score 666 in Survival"),

    "memory_match_master" to ("Memory Master" to "Complete Memory Match in 16 turns or less"),
    "upper_atmosphere_perfect" to ("Meteor Shield" to "Survive Upper Atmosphere without using shields")
)

/**
 * The game each game secret opens, as the start screen pairs them; its scores are saved under the
 * game id.
 */
internal val secretGameIds = mapOf(
    "storm_chaser" to SecretsManager.GAME_SNAKE,
    "tornado_alley" to SecretsManager.GAME_PONG,
    "cloud_nine" to SecretsManager.GAME_BREAKOUT,
    "dev_room" to SecretsManager.GAME_VIRUS,
    "memory_lane" to SecretsManager.GAME_MEMORY_MATCH,
    "upper_atmosphere" to SecretsManager.GAME_UPPER_ATMOSPHERE
)

/**
 * Keys are achievement ids tested against getAchievements(). Each value is a display name and
 * requirement, listed on screen in this order.
 */
private val achievementInfo = mapOf(
    "score_8888" to ("Lucky Score" to "Score exactly 8888"),
    "play_at_808" to ("Perfect Timing" to "Play at 8:08"),
    "match_8_row" to ("Full Row" to "Match entire 8-cell row"),
    "title_tap_8" to ("Persistent" to "Tap title 8 times")
)
