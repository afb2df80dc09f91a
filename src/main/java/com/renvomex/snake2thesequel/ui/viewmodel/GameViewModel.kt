/*
 * Runs a single-player snake game on a 20 by 20 grid and exposes its state, score, player
 * progress, cosmetics, pause flag, timed boosts and sound cues as StateFlows for the UI to
 * observe. startGame launches a coroutine that calls updateGame every GAME_SPEED milliseconds
 * until a collision sets GameOver, then converts the score into gold and experience and saves them
 * through PreferencesManager. A second coroutine, started at construction, counts down purchased
 * boosts once a second. Both loops skip work while the pause flag is set. changeDirection only
 * records a pending turn, which the next tick applies.
 */
package com.renvomex.snake2thesequel.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvomex.snake2thesequel.data.local.PreferencesManager
import com.renvomex.snake2thesequel.data.model.PlayerData
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Epic ViewModel for the Snake game
 *
 * This ViewModel manages the complete game state including:
 * - Game logic and snake movement
 * - Player progression and monetization
 * - Customization and audio events
 * - Power-ups and special abilities
 */
class GameViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "GameViewModel"
    /**
     * Loads and saves player data, high score, snake colour and hat.
     */
    private val preferencesManager = PreferencesManager(application)

    // =====================
    // GAME STATE
    // =====================

    sealed class GameState {
        // The head is the first element; each pair is (column, row) with row 0 at the top, since
        // UP decreases the second value.
        data class Playing(val snake: List<Pair<Int, Int>>, val food: Pair<Int, Int>) : GameState()
        object GameOver : GameState()
    }

    /**
     * Starts with a one-cell snake at (10, 10) and food placed on any other cell.
     */
    private val _gameState = MutableStateFlow<GameState>(
        GameState.Playing(snake = listOf(Pair(10, 10)), food = generateFood(listOf(Pair(10, 10))))
    )
    val gameState: StateFlow<GameState> = _gameState.asStateFlow()

    private val _score = MutableStateFlow(0)
    val score: StateFlow<Int> = _score.asStateFlow()

    private val _playerData = MutableStateFlow(PlayerData())
    val playerData: StateFlow<PlayerData> = _playerData.asStateFlow()

    // =====================
    // AUDIO EVENTS
    // =====================

    enum class AudioEvent {
        NONE,
        EAT,
        GAME_OVER,
        LEVEL_UP
    }

    /**
     * A StateFlow only emits when its value changes, so the UI must call clearAudioEvent after
     * playing a sound or a second identical event (two EATs in a row) would not reach collectors.
     */
    private val _audioEvents = MutableStateFlow(AudioEvent.NONE)
    val audioEvents: StateFlow<AudioEvent> = _audioEvents.asStateFlow()

    // =====================
    // CUSTOMIZATION
    // =====================

    private val _snakeColor = MutableStateFlow(Color.Black)
    val snakeColor: StateFlow<Color> = _snakeColor.asStateFlow()

    private val _snakeHat = MutableStateFlow("None")
    val snakeHat: StateFlow<String> = _snakeHat.asStateFlow()

    // =====================
    // GAME CONTROL
    // =====================

    private val _isPaused = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused.asStateFlow()

    // =====================
    // MONETIZATION
    // =====================

    enum class MultiplierType {
        SCORE_BOOST, GOLD_RUSH, XP_BOOST
    }

    data class ActiveMultiplier(
        val type: MultiplierType,
        val name: String,
        val multiplier: Float,
        val duration: Int // seconds remaining
    )

    private val _multipliers = MutableStateFlow<List<ActiveMultiplier>>(emptyList())
    val multipliers: StateFlow<List<ActiveMultiplier>> = _multipliers.asStateFlow()

    // =====================
    // GAME LOGIC
    // =====================

    private var currentDirection = Direction.RIGHT
    private var nextDirection = Direction.RIGHT

    companion object {
        const val GRID_SIZE = 20
        const val GAME_SPEED = 150L // milliseconds
    }

    /**
     * Runs after the property initializers above, so the flows already exist when saved values
     * overwrite them; the countdown coroutine starts here, before any game begins.
     */
    init {
        // Load saved data
        _playerData.value = preferencesManager.getPlayerData()
        loadCustomization()

        // Start multiplier timer
        startMultiplierTimer()
    }

    // =====================
    // CUSTOMIZATION METHODS
    // =====================

    private fun loadCustomization() {
        _snakeColor.value = preferencesManager.getSnakeColor()
        _snakeHat.value = preferencesManager.getSnakeHat()
    }

    fun setSnakeColor(color: Color) {
        _snakeColor.value = color
        preferencesManager.saveSnakeColor(color)
    }

    fun setSnakeHat(hat: String) {
        _snakeHat.value = hat
        preferencesManager.saveSnakeHat(hat)
    }

    // =====================
    // GAME CONTROL METHODS
    // =====================

    fun pauseGame() {
        _isPaused.value = true
    }

    fun resumeGame() {
        _isPaused.value = false
    }

    // =====================
    // MONETIZATION METHODS
    // =====================

    fun purchaseMultiplier(type: MultiplierType) {
        // Each boost type maps to a fixed cost, display name, factor and duration in seconds.
        val currentMoney = _playerData.value.money

        val (cost, name, multiplier, duration) = when (type) {
            MultiplierType.SCORE_BOOST -> Tuple4(100, "Score Boost", 2.0f, 30)
            MultiplierType.GOLD_RUSH -> Tuple4(150, "Gold Rush", 3.0f, 20)
            MultiplierType.XP_BOOST -> Tuple4(120, "XP Boost", 2.0f, 25)
        }

        // With too little money nothing changes and nothing is reported to the caller.
        if (currentMoney >= cost) {
            _playerData.value = _playerData.value.copy(money = currentMoney - cost)
            preferencesManager.savePlayerData(_playerData.value)

            val newMultiplier = ActiveMultiplier(type, name, multiplier, duration)
            // Boosts are appended, not replaced, so buying the same type twice keeps two entries
            // that count down separately and stack.
            _multipliers.value = _multipliers.value + newMultiplier

            Log.d(TAG, "Purchased multiplier: $name")
        }
    }

    private fun startMultiplierTimer() {
        viewModelScope.launch {
            while (true) {
                delay(1000)
                // Durations only drop while a game is running and unpaused, so a paused or
                // finished game freezes the remaining seconds.
                if (!_isPaused.value && _gameState.value is GameState.Playing) {
                    // Update multipliers
                    _multipliers.value = _multipliers.value.mapNotNull { multiplier ->
                        val newDuration = multiplier.duration - 1
                        // A 30-second boost is removed on the tick where its duration would reach
                        // 0, after 30 counted ticks.
                        if (newDuration > 0) {
                            multiplier.copy(duration = newDuration)
                        } else {
                            null // Remove expired multipliers
                        }
                    }
                }
            }
        }
    }

    private fun getScoreMultiplier(): Float {
        val activeScoreBoosts = _multipliers.value.filter { it.type == MultiplierType.SCORE_BOOST }
        // Factors of the same type are added, not multiplied: one Score Boost gives 2.0, two give
        // 4.0, and none gives the neutral 1.0.
        return activeScoreBoosts.sumOf { it.multiplier.toDouble() }.toFloat().takeIf { it > 0 } ?: 1f
    }

    private fun getGoldMultiplier(): Float {
        val activeGoldBoosts = _multipliers.value.filter { it.type == MultiplierType.GOLD_RUSH }
        return activeGoldBoosts.sumOf { it.multiplier.toDouble() }.toFloat().takeIf { it > 0 } ?: 1f
    }

    private fun getXpMultiplier(): Float {
        val activeXpBoosts = _multipliers.value.filter { it.type == MultiplierType.XP_BOOST }
        return activeXpBoosts.sumOf { it.multiplier.toDouble() }.toFloat().takeIf { it > 0 } ?: 1f
    }

    // =====================
    // GAME FLOW METHODS
    // =====================

    fun startGame() {
        Log.d(TAG, "Starting epic adventure")
        viewModelScope.launch {
            // The loop ends only when updateGame writes GameOver; while paused it keeps waiting
            // without moving the snake.
            while (_gameState.value is GameState.Playing) {
                delay(GAME_SPEED)
                if (!_isPaused.value) {
                    updateGame()
                }
            }

            // Handle game over
            if (_gameState.value is GameState.GameOver) {
                Log.d(TAG, "Adventure ended. Final score: ${_score.value}")
                _audioEvents.value = AudioEvent.GAME_OVER

                // Apply multipliers and save progress
                val baseGold = _score.value * 10
                val baseExp = _score.value * 5
                val goldEarned = (baseGold * getGoldMultiplier()).toInt()
                val expEarned = (baseExp * getXpMultiplier()).toInt()

                var updatedData = _playerData.value
                    .addMoney(goldEarned)
                    .addExperience(expEarned)
                    .copy(
                        totalScore = _playerData.value.totalScore + _score.value,
                        gamesPlayed = _playerData.value.gamesPlayed + 1
                    )

                // Check for level up
                while (updatedData.canLevelUp()) {
                    updatedData = updatedData.levelUp()
                    Log.d(TAG, "Level up! New level: ${updatedData.level}")
                    _audioEvents.value = AudioEvent.LEVEL_UP // Play level up sound
                }

                _playerData.value = updatedData

                // Save progress
                preferencesManager.savePlayerData(updatedData)
                // Receives the final score of this game.
                preferencesManager.saveHighScore(_score.value)
            }
        }
    }

    fun changeDirection(direction: Direction) {
        // Prevent 180-degree turns
        val canChange = when (direction) {
            Direction.UP -> currentDirection != Direction.DOWN
            Direction.DOWN -> currentDirection != Direction.UP
            Direction.LEFT -> currentDirection != Direction.RIGHT
            Direction.RIGHT -> currentDirection != Direction.LEFT
        }

        if (canChange) {
            nextDirection = direction
            Log.d(TAG, "Direction changed to: $direction")
        }
    }

    fun clearAudioEvent() {
        _audioEvents.value = AudioEvent.NONE
    }

    /**
     * Advances the snake by one cell, detecting collisions, eating and growth.
     */
    private fun updateGame() {
        val currentState = _gameState.value
        if (currentState !is GameState.Playing) return

        // The pending turn is committed only here, so at most one turn takes effect per tick.
        currentDirection = nextDirection
        val head = currentState.snake.first()
        val newHead = when (currentDirection) {
            Direction.UP -> Pair(head.first, head.second - 1)
            Direction.DOWN -> Pair(head.first, head.second + 1)
            Direction.LEFT -> Pair(head.first - 1, head.second)
            Direction.RIGHT -> Pair(head.first + 1, head.second)
        }

        // Check collision. The tail leaves its cell this tick unless food is eaten.
        if (isCollision(newHead, if (newHead == currentState.food) currentState.snake else currentState.snake.dropLast(1))) {
            Log.d(TAG, "Collision detected - adventure ended")
            _gameState.value = GameState.GameOver
            return
        }

        // Create new snake
        mutableListOf(newHead).apply {
            // Eating keeps the whole old body behind the new head, so length grows by one;
            // otherwise the last cell is dropped and length stays the same.
            if (newHead == currentState.food) {
                Log.d(TAG, "Food consumed! Score: ${_score.value + 1}")
                // Truncated to an Int; with one Score Boost each food adds 2 points instead of 1.
                val scoreIncrease = (1 * getScoreMultiplier()).toInt()
                _score.value += scoreIncrease
                _audioEvents.value = AudioEvent.EAT // Play eat sound
                addAll(currentState.snake)
                // New food is placed against the grown snake, including the new head, so it never
                // lands on the body.
                val newFood = generateFood(this)
                _gameState.value = GameState.Playing(this, newFood)
            } else {
                addAll(currentState.snake.dropLast(1))
                _gameState.value = GameState.Playing(this, currentState.food)
            }
        }
    }

    private fun isCollision(position: Pair<Int, Int>, snake: List<Pair<Int, Int>>): Boolean {
        // Leaving the grid on any side counts the same as hitting the body.
        return position.first < 0 || position.first >= GRID_SIZE ||
                position.second < 0 || position.second >= GRID_SIZE ||
                snake.contains(position)
    }

    private fun generateFood(snake: List<Pair<Int, Int>>): Pair<Int, Int> {
        var food: Pair<Int, Int>
        // Draws random cells until one is not occupied by the given snake.
        do {
            food = Pair(Random.nextInt(GRID_SIZE), Random.nextInt(GRID_SIZE))
        } while (snake.contains(food))
        return food
    }

    enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }
}
