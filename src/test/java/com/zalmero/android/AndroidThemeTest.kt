/*
 * Composes ZalmeRoTheme in a bare ComponentActivity with only its second flag set, then checks
 * that the palette it provides is the inverted one and that it colors both the status and
 * navigation bars.
 */
package com.zalmero.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.toArgb
import com.zalmero.ui.theme.InvertedBackgroundLight
import com.zalmero.ui.theme.InvertedDataBar
import com.zalmero.ui.theme.LocalAppColors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AndroidThemeTest {

    @Test
    fun zalmeRoThemeColoursSystemBarsAndProvidesPalette() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var inverted = false
        activity.setContent {
            ZalmeRoTheme(false, true, false, false, false, false) {
                inverted = LocalAppColors.current.isInvertedTheme
                Text("x")
            }
        }
        // Idling the main looper lets the composition run, so `inverted` and the bar colors are
        // set before the asserts.
        ShadowLooper.idleMainLooper()
        assertEquals(true, inverted)
        assertEquals(InvertedBackgroundLight.toArgb(), activity.window.statusBarColor)
        assertEquals(InvertedDataBar.toArgb(), activity.window.navigationBarColor)
    }
}
