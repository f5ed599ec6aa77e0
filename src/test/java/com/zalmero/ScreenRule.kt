package com.zalmero

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * A compose rule for tests of single screens: Robolectric starts only activities the manifest
 * names, so the host ComponentActivity is registered before the rule launches it.
 */
fun createScreenRule(): ComposeContentTestRule {
    val rule = createComposeRule()
    return object : ComposeContentTestRule by rule {
        override fun apply(base: Statement, description: Description): Statement {
            val inner = rule.apply(base, description)
            return object : Statement() {
                override fun evaluate() {
                    val context = ApplicationProvider.getApplicationContext<Context>()
                    shadowOf(context.packageManager)
                        .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                    inner.evaluate()
                }
            }
        }
    }
}

/** Lets [ms] of app time pass: the main looper (view-model timers) and the compose frames, in 100 ms steps. */
fun ComposeTestRule.advance(ms: Long) {
    for (step in 0 until ms step 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(100, ms - step)))
        mainClock.advanceTimeBy(minOf(100, ms - step))
    }
}

/** Starts MainActivity as a user does, with an optional LAUNCH_GAME extra; the caller closes it. */
fun ComposeTestRule.launchApp(game: String? = null): ActivityScenario<MainActivity> {
    mainClock.autoAdvance = false
    val context = ApplicationProvider.getApplicationContext<Context>()
    return ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("LAUNCH_GAME", game))
        .also { advance(500) }
}
