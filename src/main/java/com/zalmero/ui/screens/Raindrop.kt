package com.zalmero.ui.screens

/**
 * Represents a single raindrop
 * Each raindrop has position, speed, length, and animation delay
 */
internal data class Raindrop(
    val x: Float,
    val speed: Float,
    val length: Float,
    val delay: Long
)
