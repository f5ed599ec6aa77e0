package com.zalmero

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): starts MainActivity as a user does, with an optional LAUNCH_GAME
 * extra (-Dgame=...), then performs the steps of -Dsteps, separated by ';':
 * `tap:TEXT` taps the node with that text or content description (`tap:TEXT#2` the second of
 * several; a tap on what is not on screen is skipped, so a blind sequence of taps can play a board),
 * `wait:MS` lets MS milliseconds of app time pass, `back` presses back.
 * After the start and after each step it prints the texts on screen and saves a PNG of the window
 * in target/launcher/. Not part of the test run; only run by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launch() {
        val scenario = rule.launchApp(System.getProperty("game")?.takeIf { it.isNotBlank() })
        show(scenario, 0, "start")
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            when {
                step.startsWith("tap:") -> {
                    val target = step.removePrefix("tap:").substringBeforeLast('#')
                    val nth = step.substringAfterLast('#', "1").toIntOrNull()?.takeIf { '#' in step } ?: 1
                    val matcher = hasText(target) or hasContentDescription(target)
                    // A node below the fold is scrolled into view first (scrolling animates, so frames run).
                    rule.mainClock.autoAdvance = true
                    fun shown() = runCatching { rule.onAllNodes(matcher, true)[nth - 1].assertIsDisplayed() }.isSuccess
                    // In a scrolling column the node is there, below the fold; in a lazy list it is not composed yet.
                    if (!shown()) runCatching { rule.onAllNodes(matcher, true)[nth - 1].performScrollTo() }
                    rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach {
                        if (!shown()) {
                            runCatching { rule.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(matcher) }
                        }
                    }
                    rule.mainClock.autoAdvance = false
                    val nodes = rule.onAllNodes(matcher, useUnmergedTree = true)
                    if (nodes.fetchSemanticsNodes().size < nth) {
                        println("=== Step ${i + 1}: $step: not on screen, skipped")
                        return@forEachIndexed
                    }
                    nodes[nth - 1].performClick()
                    rule.advance(300)
                }
                step.startsWith("wait:") -> rule.advance(step.removePrefix("wait:").toLong())
                step == "back" -> {
                    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    rule.advance(300)
                }
                else -> error("Unknown step: $step")
            }
            show(scenario, i + 1, step)
        }
    }


    private fun show(scenario: ActivityScenario<MainActivity>, index: Int, step: String) {
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::collect)
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::collect)
        println("=== Step $index: $step")
        println(texts.filter { it.isNotBlank() }.joinToString(" | "))
        val file = File("target/launcher/step-$index.png").apply { parentFile.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${file.absolutePath}")
    }
}
