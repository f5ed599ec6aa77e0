/*
 * Adds an "ACHIEVEMENTS" heading to a lazy list item, with 24 dp of space above it and 12 dp
 * below.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.AchievementsSection() {
    Spacer(Modifier.height(24.dp))
    SectionHeader("ACHIEVEMENTS")
    Spacer(Modifier.height(12.dp))
}
