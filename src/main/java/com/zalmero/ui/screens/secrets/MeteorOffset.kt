/*
 * Maps a meteor's current position to an integer layout offset.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class MeteorOffset(val meteor: Meteor) : (Density) -> IntOffset {
    /**
     * Subtracts 15 from each coordinate and rounds, so x = 40.6 gives 26; density is unused.
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset((meteor.x - 15f).roundToInt(), (meteor.y - 15f).roundToInt())
}
