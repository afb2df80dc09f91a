package com.renvomex.snake2thesequel

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvomex.snake2thesequel.data.local.PreferencesManager
import com.renvomex.snake2thesequel.data.model.PlayerData
import com.renvomex.snake2thesequel.ui.viewmodel.LeaderboardEntry
import com.renvomex.snake2thesequel.util.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferencesManager(app)
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server on the same
     * port.
     */
    private val server = startUsersApi()

    @Before fun host() = prepareHost()
    @After fun stopServer() = server.stop()

    @Test
    fun signInPutsTheHighScoreOnTheLeaderboardAndSignOutClearsIt() {
        prefs.saveHighScore(30)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("High score: 30")
            compose.onNodeWithText("Username").performTextInput("ann")
            compose.onNodeWithText("Password").performTextInput("secret")
            compose.click("Sign in")
            compose.waitForText("Signed in as ann")
            // The saved high score of 30 appears at rank 1 under the signed-in name.
            compose.onNodeWithText("1. ann").assertExists()
            compose.click("Sign out")
            compose.waitForText("Username")
            assertEquals("", prefs.getSignedInUsername())
        }
    }

    @Test
    fun settingsOpensTheLinksAndClearsAllData() {
        prefs.saveHighScore(30)
        prefs.savePlayerData(PlayerData(level = 3, money = 500))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("High score: 30")
            compose.click("Settings")
            mapOf(
                "Privacy policy" to Constants.PRIVACY_URL,
                "Support" to Constants.SUPPORT_URL,
                "Visit website" to Constants.MARKETING_URL
            ).forEach { (button, url) ->
                compose.click(button)
                // Robolectric hands back each started intent once and in order, so each button is
                // matched with its own intent.
                val intent = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
            }
            compose.click("Clear all data")
            compose.click("Menu")
            compose.waitForText("High score: 0")
            // Clearing the data resets the high score and player data to defaults: level 1, with
            // XP, money and games all 0.
            compose.onNodeWithText("Level 1 · XP 0 · Money 0 · Games 0").assertExists()
        }
    }

    @Test
    fun leaderboardKeepsOneEntryPerUserHighestFirstNewcomerBelowATie() {
        prefs.addToLeaderboard("ann", 900)
        prefs.addToLeaderboard("bob", 700)
        // ann's later 700 replaces her earlier 900, so each user keeps only the latest score.
        prefs.addToLeaderboard("ann", 700)
        prefs.addToLeaderboard("cid", 800)
        // bob and ann tie on 700, and ann, entered last, comes below bob.
        assertEquals(
            listOf(LeaderboardEntry("cid", 800), LeaderboardEntry("bob", 700), LeaderboardEntry("ann", 700)),
            prefs.getLeaderboard()
        )
    }
}
