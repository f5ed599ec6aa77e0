package com.zalmero.ui.components

/**
 * Data class for confetti particle
 */
data class ConfettiParticle(
    val emoji: String,
    val startX: Float,      // Horizontal position
    val startY: Float,      // Starting vertical position
    val endY: Float,        // Ending vertical position
    val duration: Int,      // Fall duration
    val delay: Int,         // Start delay
    val horizontalDrift: Float, // Horizontal movement
    val scale: Float        // Size multiplier
)
