/*
 * Drives one real start of the app under Robolectric with native graphics, so the decor view can
 * be drawn into a bitmap.
 */
package com.renvomex.snake2thesequel

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts the users API stand-in and MainActivity under Robolectric,
 * waits for the splash flow, saves the screen as target/start.png and prints its texts. It asserts
 * nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * An empty compose rule attaches to the activity that ActivityScenario launches instead of
     * creating its own.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        prepareHost()
        // The stub API must be running before the activity starts, because the splash flow calls
        // it at start-up.
        val server = startUsersApi()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The high-score line only appears once the splash flow has succeeded, so it marks the end
        // of start-up.
        compose.waitForText("High score", substring = true)
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap matches the decor view's laid-out size, so drawing the view into it
            // captures the whole window.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // A text node can hold several strings, hence the flatMap.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println("screen text: $it") }
        server.stop()
    }
}
