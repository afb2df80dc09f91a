/*
 * Checks the battle royale flow under Robolectric. Some tests go through MainActivity and the
 * compose rule; others drive BattleRoyalViewModel directly. Time moves only by hand: tick idles
 * the main looper for one GAME_SPEED interval, and each tick moves the match one step. Each test
 * starts signed in, because the flag is saved before any activity or view model exists. Shop
 * dialogs are closed wherever they open, so they never stall a loop. The last test checks the
 * credits arithmetic against the saved PlayerData.
 */
package com.renvomex.snake2thesequel

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvomex.snake2thesequel.data.local.PreferencesManager
import com.renvomex.snake2thesequel.data.model.PlayerData
import com.renvomex.snake2thesequel.ui.screens.CreditsScreen
import com.renvomex.snake2thesequel.ui.viewmodel.BattleRoyalViewModel
import com.renvomex.snake2thesequel.ui.viewmodel.BattleRoyalViewModel.Direction
import com.renvomex.snake2thesequel.ui.viewmodel.BattleRoyalViewModel.GameState
import com.renvomex.snake2thesequel.ui.viewmodel.BattleRoyalViewModel.Weapon
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BattleRoyaleTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferencesManager(app)

    /**
     * Runs before each test, so every test starts from the same prepared host with the signed-in
     * flag already saved.
     */
    @Before fun host() {
        prepareHost()
        prefs.setLoggedIn(true)
    }

    /**
     * One game step. The test that steers the snake shows that one call moves a head by one cell.
     */
    private fun tick() = ShadowLooper.idleMainLooper(BattleRoyalViewModel.GAME_SPEED, TimeUnit.MILLISECONDS)

    /**
     * Fails with a cast exception unless the match is Playing, which doubles as a check on the
     * state.
     */
    private fun BattleRoyalViewModel.players() = (gameState.value as GameState.Playing).players

    /**
     * A five-character code leaves the lobby showing, while six characters join. The joined lobby
     * lists Host before You.
     */
    @Test
    fun aSixCharacterCodeJoinsAnotherLengthIsRefused() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("High score: 0")
            compose.click("Battle royale")
            compose.onNodeWithText("Game code").performTextInput("ABC12")
            compose.click("Join")
            compose.onNodeWithText("Create game").assertExists()
            // The field still holds the refused code, so the text is replaced rather than appended
            // to.
            compose.onNodeWithText("ABC12").performTextReplacement("ABC123")
            compose.click("Join")
            compose.waitForText("Players: Host, You")
        }
    }

    @Test
    fun aFailedQuickJoinShowsItsMessageUntilCleared() {
        // New view models are tried until a quick join reports an error. Each attempt gets 1.5 s
        // of main-looper time to finish.
        val lobby = generateSequence { BattleRoyalViewModel(app) }.first { lobby ->
            lobby.quickJoinGame()
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
            lobby.errorMessage.value != null
        }
        // A failed attempt leaves the view model disconnected.
        assertFalse(lobby.isConnected.value)
        lobby.clearErrorMessage()
        assertNull(lobby.errorMessage.value)
    }

    @Test
    fun aJoinedMatchEndsAtTheEdgeWithTheWinnerAndGoesOnToTheCredits() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("High score: 0")
            compose.click("Battle royale")
            compose.onNodeWithText("Game code").performTextInput("ABC123")
            compose.click("Join")
            compose.click("Start game")
            // A match starts with no gold and health 100.
            compose.waitForText("Gold: 0 · Health: 100")
            // Heading up, the local snake reaches the top edge within the 40 steps below, and Host
            // wins.
            compose.click("Up")
            repeat(40) {
                tick()
                // Closes any shop dialog each step, so the match is not left paused.
                compose.onAllNodesWithText("Close").fetchSemanticsNodes().forEach { _ -> compose.onNodeWithText("Close").performClick() }
            }
            compose.waitForText("Winner: Host")
            compose.click("Credits")
            compose.waitForText("Gold earned", substring = true)
            // Opening the credits saved one played game.
            assertEquals(1, prefs.getPlayerData().gamesPlayed)
        }
    }

    @Test
    fun theArrowsSteerTheLocalSnake() {
        val match = BattleRoyalViewModel(app)
        match.joinGame("ABC123")
        match.startGame()
        // The first snake cell is treated as the head.
        val (x, y) = match.players().single { it.name == "You" }.snake.first()
        match.changeDirection(Direction.UP)
        tick()
        // UP lowers y by one, so row 0 is the top row.
        assertEquals(x to y - 1, match.players().single { it.name == "You" }.snake.first())
    }

    @Test
    fun weaponsNeedGoldAndHitTheNearestLivingEnemy() {
        val match = BattleRoyalViewModel(app)
        match.joinGame("ABC123")
        match.startGame()
        // A 40-gold bow bought with no gold is refused, and the weapons list stays empty.
        match.purchaseWeapon(Weapon(name = "Bow", icon = "", damage = 20, price = 40))
        assertTrue(match.weapons.value.isEmpty())
        val bomb = Weapon(name = "Bomb", icon = "", damage = 75, price = 150)
        match.useWeapon(bomb)
        // The bomb is used without being bought. Its 75 damage takes Host from 100 health to 25,
        // and a second use kills Host.
        assertEquals(25, match.players().single { it.name == "Host" }.health)
        match.useWeapon(bomb)
        assertFalse(match.players().single { it.name == "Host" }.isAlive)
        // One step lets the match end with You as the only living player.
        tick()
        assertEquals("You", (match.gameState.value as GameState.GameOver).winnerName)
    }

    // Steers the local snake toward the nearest coin, as a player would, until one is collected
    private fun BattleRoyalViewModel.collectCoin() {
        // The loop runs until the gold changes, so each call collects at least one coin.
        val gold = playerData.value.gold
        while (playerData.value.gold == gold) {
            val (x, y) = players().single { it.name == "You" }.snake.first()
            val (cx, cy) = (gameState.value as GameState.Playing).goldCoins.minBy { abs(it.first - x) + abs(it.second - y) }
            val toward = listOfNotNull(
                if (cx > x) Direction.RIGHT else if (cx < x) Direction.LEFT else null,
                if (cy > y) Direction.DOWN else if (cy < y) Direction.UP else null
            )
            val sidesteps = listOf(if (x < 15) Direction.RIGHT else Direction.LEFT, if (y < 15) Direction.DOWN else Direction.UP)
            // The last direction that is not a reversal wins.
            (sidesteps + toward.reversed()).forEach { changeDirection(it) }
            tick()
            // Resuming after a shop opens keeps the following ticks moving the snake.
            if (shopTriggered.value != null) resumeGame()
        }
    }

    @Test
    fun goldSpentInAShopStaysSpentWhenTheNextCoinIsCollected() {
        val match = BattleRoyalViewModel(app)
        match.joinGame("ABC123")
        match.startGame()
        // The assertions imply 10 gold per coin: 5 × 10 − 40 = 10.
        repeat(4) { match.collectCoin() }
        match.purchaseWeapon(Weapon(name = "Bow", icon = "", damage = 20, price = 40))
        match.collectCoin()
        assertEquals(10, match.playerData.value.gold)
        // The player's own entry in the match must agree with playerData, so the purchase is
        // charged in both places.
        assertEquals(10, match.players().single { it.name == "You" }.gold)
    }

    @Test
    fun theCreditsApplyTheRewardsAndShowTheLevelUp() {
        // 60 experience plus the 150 earned makes 210. Level 1 needs 100, leaving 110 at level 2.
        // Level 2 needs 200, so only one level is gained.
        prefs.savePlayerData(PlayerData(experience = 60))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { LastAppTheme { CreditsScreen(finalScore = 30) {} } } }
            compose.waitForText("Level up! 1 → 2")
            listOf("Gold earned: 300", "Experience earned: 150", "Level 2").forEach { compose.onNodeWithText(it).assertExists() }
        }
        // From the default PlayerData, a score of 30 gives 300 money, 110 experience at level 2,
        // totalScore 30 and one game played.
        assertEquals(PlayerData(level = 2, experience = 110, money = 300, totalScore = 30, gamesPlayed = 1), prefs.getPlayerData())
        // The final score itself is saved as the high score.
        assertEquals(30, prefs.getHighScore())
    }
}
