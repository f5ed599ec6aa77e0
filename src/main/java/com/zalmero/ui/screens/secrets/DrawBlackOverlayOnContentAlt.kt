/*
 * Renders the wrapped content as a black shape of the same outline.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

private object DrawBlackOverlayOnContentAlt : (ContentDrawScope) -> Unit {
    override fun invoke(drawWithContent: ContentDrawScope) {
        drawWithContent.drawContent()
        // This step runs after drawContent because SrcIn paints black only over pixels the content
        // left behind.
        drawWithContent.drawRect(Color.Black, blendMode = BlendMode.SrcIn)
    }
}
