package com.zalmero.ui.screens.secrets

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/** Redraws the content in black where it is opaque (BlendMode.SrcIn). */
private object PongSrcInOverlay : (ContentDrawScope) -> Unit {
    override fun invoke(drawScope: ContentDrawScope) {
        // Content must be drawn first; SrcIn keeps the black only where pixels are already
        // present.
        drawScope.drawContent()
        drawScope.drawRect(color = Color.Black, blendMode = BlendMode.SrcIn)
    }
}
