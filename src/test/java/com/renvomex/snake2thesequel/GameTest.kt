/*
 * Robolectric tests of the game: one drives MainActivity by Compose clicks until the snake hits
 * the wall, and the others build GameViewModel directly and move the game by idling the main
 * looper through tick. Before each test, prepareHost resets the host and the preferences mark the
 * player as logged in. Money is seeded through PreferencesManager before a view model is built,
 * which is how the boost purchases are funded.
 */
package com.renvomex.snake2thesequel

import android.app.Application
import android.media.SoundPool
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvomex.snake2thesequel.audio.AudioManager
import com.renvomex.snake2thesequel.data.local.PreferencesManager
import com.renvomex.snake2thesequel.data.model.PlayerData
import com.renvomex.snake2thesequel.ui.viewmodel.GameViewModel
import com.renvomex.snake2thesequel.ui.viewmodel.GameViewModel.Direction
import com.renvomex.snake2thesequel.ui.viewmodel.GameViewModel.GameState
import com.renvomex.snake2thesequel.ui.viewmodel.GameViewModel.MultiplierType
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GameTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferencesManager(app)

    @Before fun host() {
        prepareHost()
        prefs.setLoggedIn(true)
    }

    /**
     * The tests rely on the game loop running on the main looper, so the snake moves only when a
     * test idles it; each idle of GAME_SPEED milliseconds is one move.
     */
    private fun tick(times: Int = 1) = repeat(times) { ShadowLooper.idleMainLooper(GameViewModel.GAME_SPEED, TimeUnit.MILLISECONDS) }

    /**
     * This is an unchecked cast, so it throws if the game is not in the Playing state.
     */
    private fun GameViewModel.snake() = (gameState.value as GameState.Playing).snake

    // Steers one step toward the food, going round it rather than back
    private fun GameViewModel.stepTowardFood() {
        val state = gameState.value as GameState.Playing
        val (x, y) = state.snake.first()
        val wanted = when {
            state.food.first > x -> Direction.RIGHT
            state.food.first < x -> Direction.LEFT
            state.food.second > y -> Direction.DOWN
            else -> Direction.UP
        }
        changeDirection(wanted)
        // If wanted reverses the heading and is refused, the perpendicular turn is taken instead,
        // so the snake goes round the food rather than stalling; otherwise the last call restores
        // wanted. The side is chosen away from row or column 0, e.g. at x = 0 it turns RIGHT.
        changeDirection(if (wanted == Direction.UP || wanted == Direction.DOWN) (if (x > 0) Direction.LEFT else Direction.RIGHT) else (if (y > 0) Direction.UP else Direction.DOWN))
        changeDirection(wanted)
        tick()
    }

    @Test
    fun hittingTheWallEndsTheGameSavesTheRewardsAndRestartIsFresh() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("High score: 0")
            compose.click("Start game")
            compose.waitForText("Score: 0")
            compose.click("Up")
            // The head starts on row 10, as the next test shows, so going up it leaves the board
            // within twelve moves.
            tick(12)
            compose.waitForText("Game over")
            // Food may be eaten on the way up, so the score is read back rather than assumed to be
            // 0, and each point must pay 10 money and 5 experience.
            val score = prefs.getHighScore()
            compose.waitForText("Final score: $score")
            assertEquals(PlayerData(money = score * 10, experience = score * 5, totalScore = score, gamesPlayed = 1), prefs.getPlayerData())
            compose.click("Restart game")
            compose.waitForText("Score: 0")
            compose.waitForText("Pause")
        }
    }

    @Test
    fun noTurnBackEatingGrowsAndScoresDoubleUnderScoreBoost() {
        prefs.savePlayerData(PlayerData(money = 100))
        val game = GameViewModel(app)
        game.startGame()
        // LEFT reverses the starting heading and is refused, so one move carries the head right to
        // (11,10).
        game.changeDirection(Direction.LEFT)
        tick()
        assertEquals(11 to 10, game.snake().first())
        while (game.score.value == 0) game.stepTowardFood()
        assertEquals(1 to 2, game.score.value to game.snake().size)
        assertEquals(GameViewModel.AudioEvent.EAT, game.audioEvents.value)
        game.purchaseMultiplier(MultiplierType.SCORE_BOOST)
        while (game.score.value == 1) game.stepTowardFood()
        // With the boost, one food adds 2 points but still only one segment: 1 + 2 = 3 points and
        // 2 + 1 = 3 segments.
        assertEquals(3 to 3, game.score.value to game.snake().size)
    }

    @Test
    fun pauseStopsTheSnakeAndTheBoostClock() {
        prefs.savePlayerData(PlayerData(money = 120))
        val game = GameViewModel(app)
        game.purchaseMultiplier(MultiplierType.XP_BOOST)
        game.startGame()
        game.pauseGame()
        val snake = game.snake()
        // Three paused seconds move neither the snake nor the boost clock, which started at 25
        // when the boost was bought before the game.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(snake, game.snake())
        assertEquals(25, game.multipliers.value.single().duration)
        game.resumeGame()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(24, game.multipliers.value.single().duration)
        assertTrue(snake != game.snake())
    }

    @Test
    fun boostsAreBoughtWithEnoughMoneyAndRefusedWithout() {
        prefs.savePlayerData(PlayerData(money = 160))
        val game = GameViewModel(app)
        // 160 − 150 leaves 10 after Gold Rush, which is too little for Score Boost, so only one
        // purchase succeeds.
        game.purchaseMultiplier(MultiplierType.GOLD_RUSH)
        game.purchaseMultiplier(MultiplierType.SCORE_BOOST)
        assertEquals(listOf("Gold Rush"), game.multipliers.value.map { it.name })
        assertEquals(10, prefs.getPlayerData().money)
    }

    @Test
    fun colourAndHatAreKeptForTheNextStart() {
        GameViewModel(app).apply {
            setSnakeColor(Color.Blue)
            setSnakeHat("Crown")
        }
        // A fresh view model must read the colour and hat saved by the first one.
        val next = GameViewModel(app)
        assertEquals(Color.Blue to "Crown", next.snakeColor.value to next.snakeHat.value)
    }

    @Test
    fun eatPlaysTheGeneratedTone() {
        val audio = AudioManager(app)
        val tone = File(app.cacheDir, "beep_800_100.wav").readBytes()
        // The tone is a 44-byte WAV header plus 2205 two-byte samples, which is 0.1 s at 22050
        // samples a second.
        assertEquals(44 + 2 * 2205, tone.size)
        // 800 Hz for 0.1 s crosses zero about 160 times
        val samples = (44 until tone.size step 2).map { (tone[it].toInt() and 0xFF) or (tone[it + 1].toInt() shl 8) }
        // Samples are little-endian; the high byte keeps its sign when shifted, so a < 0 marks a
        // truly negative sample, and 80 cycles give about 160 sign changes.
        val crossings = samples.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }
        assertTrue(crossings in 155..165)
        audio.playEatSound()
        // soundPool is private, so it is read by reflection; its Robolectric shadow records every
        // path it played.
        val pool = AudioManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(audio) as SoundPool
        assertTrue(shadowOf(pool).wasPathPlayed(File(app.cacheDir, "beep_800_100.wav").path))
        audio.release()
    }
}
