/*
 * Lists the four directions of movement on a grid.
 */
package com.zalmero.ui.screens.secrets

enum class Direction { UP, DOWN, LEFT, RIGHT }
