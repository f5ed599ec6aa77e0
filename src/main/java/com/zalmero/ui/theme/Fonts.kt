package com.zalmero.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * Always null, so EmojiFont falls back to no font unless a custom emoji font is set.
 */
val PlatformEmojiFont: FontFamily? = null

val EmojiFont: FontFamily? get() = EmojiFontProvider.customEmojiFont ?: PlatformEmojiFont

// Read at each use, after ZalmeRoApplication has set the custom emoji font
@get:JvmName("emojiFontAtUse")
val emojiFont: FontFamily? get() = EmojiFont
