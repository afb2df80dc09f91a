package com.renvomex.snake2thesequel

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import java.net.URI
import org.robolectric.shadows.ShadowMediaPlayer
import server.UsersApiServer

/**
 * The host's part of a run: Robolectric's MediaPlayer is told that every data source holds a second
 * of sound, and lifecycle's shared view model factory lets go of an earlier test's Application (it
 * keeps the first one it is given, which a device never replaces).
 */
fun prepareHost() {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

// The users API stand-in on the port that api.base.url names
fun startUsersApi() = UsersApiServer(URI(System.getProperty("api.base.url")).port).start()

/**
 * This waits up to ten seconds for any node with the text, matching part of it when substring is
 * true, and fails the test if none appears in time.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

// Clicks the node with this text, scrolled into view first as a user would
fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()
