package com.zalmero.ui.components

/**
 * startX and startY are fractions of screen width and height.
 */
data class PersistentRaindrop(
    val startX: Float,
    val startY: Float, 
    val speed: Float,
    val length: Float,
    val phase: Float, // Animation phase offset for staggered motion
    val useCyan: Boolean = true
)
