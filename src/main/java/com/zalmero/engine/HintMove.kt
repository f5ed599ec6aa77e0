/*
 * The two neighbouring positions whose swap findHint found would create a match.
 */
package com.zalmero.engine

import com.zalmero.model.Position

data class HintMove(val pos1: Position, val pos2: Position)
