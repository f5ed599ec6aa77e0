package com.zalmero.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * Always null, so emojiFont falls back to no font unless a custom emoji font is set.
 */
val PlatformEmojiFont: FontFamily? = null

// Read at each use, after ZalmeRoApplication has set the custom emoji font
val emojiFont: FontFamily? get() = EmojiFontProvider.customEmojiFont ?: PlatformEmojiFont
