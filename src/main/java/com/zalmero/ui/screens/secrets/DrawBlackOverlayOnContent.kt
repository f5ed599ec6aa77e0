/*
 * Turns the wrapped content into a solid black silhouette.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

private object DrawBlackOverlayOnContent : (ContentDrawScope) -> Unit {
    override fun invoke(drawWithContent: ContentDrawScope) {
        drawWithContent.drawContent()
        // SrcIn keeps the black only where the content already painted, with its alpha, so this
        // must follow drawContent.
        drawWithContent.drawRect(Color.Black, blendMode = BlendMode.SrcIn)
    }
}
