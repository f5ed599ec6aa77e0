/*
 * Reports reduced motion when the global animator duration scale is exactly 0, defaulting to 1.0
 * when unset.
 */
package com.zalmero.ui.components

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    // Read once and remembered, so changing the setting later goes unseen here.
    return remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1.0f
        ) == 0.0f
    }
}
