package com.zalmero.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * Global provider for custom emoji font family
 */
object EmojiFontProvider {
    /**
     * Null means no custom emoji font is set. Readers must handle null, and the value is a single
     * shared setting for the whole process.
     */
    var customEmojiFont: FontFamily? = null
}
