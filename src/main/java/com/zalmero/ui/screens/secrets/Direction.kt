package com.zalmero.ui.screens.secrets

/**
 * Four orthogonal directions.
 */
private enum class Direction { UP, DOWN, LEFT, RIGHT }
