/*
 * Fixed per-particle values; drawing code scales startX and startY by canvas size and shifts
 * progress by phase.
 */
package com.zalmero.ui.components

data class PersistentSnowflake(
    val startX: Float,
    val startY: Float,
    val speed: Float,
    val size: Float,
    val phase: Float,
    val driftAmplitude: Float,
    val driftSpeed: Float,
    val useCyan: Boolean = true
)
