package com.renvomex.snake2thesequel

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.net.URI
import org.robolectric.shadows.ShadowMediaPlayer
import server.UsersApiServer

// The host's part of a run: the users API stand-in on the port that api.base.url names, and
// Robolectric's MediaPlayer told that every data source holds a second of sound.
fun startHost(): UsersApiServer {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    return UsersApiServer(URI(System.getProperty("api.base.url")).port).start()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
