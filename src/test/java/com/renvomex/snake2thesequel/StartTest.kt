package com.renvomex.snake2thesequel

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvomex.snake2thesequel.data.local.PreferencesManager
import com.renvomex.snake2thesequel.data.model.PlayerData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import server.UsersApiServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val prefs = PreferencesManager(ApplicationProvider.getApplicationContext<Context>())
    /**
     * The server is nullable because one test starts it partway through and another not at all,
     * and stopServer allows for both.
     */
    private var server: UsersApiServer? = null

    @After fun stopServer() { server?.stop() }
    @Before fun host() = prepareHost()

    @Test
    fun splashCreatesTheUserAndTheMenuShowsTheHighScore() {
        prefs.saveHighScore(42)
        server = startUsersApi()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("High score: 42")
        }
        val id = prefs.getUserId()
        // The splash posts exactly one users row, and its id is the one saved as the user id.
        assertEquals(listOf(id), server!!.tables["users"]!!.map { it["id"] })
        // The next start hands the saved id to the analytics call.
        ActivityScenario.launch(MainActivity::class.java).use {
            // The trailing space matches the whole id, because the logged line goes on with "
            // package=".
            assertTrue(ShadowLog.getLogsForTag("UserApi").any { "user=$id " in it.msg })
        }
    }

    @Test
    fun withTheServerDownTheErrorShowsAndTryingAgainReachesTheMenu() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // With no server yet, start-up shows the error and must not mark the player as logged
            // in.
            compose.waitForText("Could not reach the server", substring = true)
            assertFalse(prefs.isLoggedIn())
            // The new server binds the port that api.base.url names, so the retry reaches it.
            server = startUsersApi()
            compose.onNodeWithText("Try again").performClick()
            compose.waitForText("High score: 0")
            assertTrue(prefs.isLoggedIn())
        }
    }

    @Test
    fun levelUpSpendsTheExperienceOfOneOrSeveralLevels() {
        assertFalse(PlayerData(experience = 99).canLevelUp())
        // 105 experience buys level 2 for 100 and leaves 5, while 99 is too little.
        assertEquals(PlayerData(level = 2, experience = 5), PlayerData(experience = 105).levelUp())
        var player = PlayerData().addExperience(350)
        while (player.canLevelUp()) player = player.levelUp()
        // Starting from 350, level 2 costs 100 (leaving 250) and level 3 costs 200 (leaving 50),
        // which is not enough for level 4.
        assertEquals(3 to 50, player.level to player.experience)
    }
}
