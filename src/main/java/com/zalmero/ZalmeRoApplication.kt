/*
 * At process start, before any activity, gives storage the application context and installs the
 * bundled color emoji font for text rendered later.
 */
package com.zalmero

import android.app.Application

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

import com.zalmero.data.AndroidStorageContext
import com.zalmero.ui.theme.EmojiFontProvider

class ZalmeRoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidStorageContext.initialize(this)
        EmojiFontProvider.customEmojiFont = FontFamily(Font(R.font.noto_color_emoji))
    }
}
