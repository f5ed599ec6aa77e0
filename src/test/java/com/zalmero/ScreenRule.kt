package com.zalmero

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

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
