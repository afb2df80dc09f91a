/*
 * Simulates a multiplayer snake battle on a single device: the lobby calls build a local player
 * list without contacting any server, and startGame turns that list plus 20 random coins into a
 * Playing state. A coroutine loop then ticks every GAME_SPEED milliseconds while the state is
 * Playing, skipping ticks while paused. Each tick moves only the local player's snake, collects
 * coins and can open a shop, which pauses play until resumeGame. Gold and weapons live both in
 * PlayerData and in the local Player inside the game state, so purchases and coin pickups write to
 * both. The UI observes everything through read-only StateFlows.
 */
package com.renvomex.snake2thesequel.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvomex.snake2thesequel.data.local.PreferencesManager
import java.util.UUID
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BattleRoyalViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "BattleRoyalViewModel"
    private val preferencesManager = PreferencesManager(application)

    /**
     * UP lowers the y coordinate and DOWN raises it, so row 0 is the top edge of the grid.
     */
    enum class Direction { UP, DOWN, LEFT, RIGHT }

    /**
     * The snake list is head first. Movement keeps its length fixed, so the default snake stays
     * one cell long, starting at (15,15) in the middle of the 30-cell grid.
     */
    data class Player(
        val id: String = UUID.randomUUID().toString(),
        val name: String = "Player",
        val snake: List<Pair<Int, Int>> = listOf(Pair(15, 15)),
        val color: Color = Color.Black,
        val health: Int = 100,
        val isAlive: Boolean = true,
        val gold: Int = 0,
        val weapons: List<Weapon> = emptyList()
    )

    /**
     * Equality includes the random id, so removing a Weapon from a list matches that exact
     * instance, not any weapon with the same name.
     */
    data class Weapon(
        val id: String = UUID.randomUUID().toString(),
        val name: String,
        val icon: String,
        val damage: Int,
        val price: Int
    )

    /**
     * A shop is triggered only when a snake head lands exactly on (x, y). generateGoldCoins never
     * places a coin on that cell.
     */
    data class Shop(
        val id: String = UUID.randomUUID().toString(),
        val name: String,
        val x: Int,
        val y: Int,
        val weapons: List<Weapon>
    )

    /**
     * The states run Waiting to Playing to GameOver. disconnect puts the state back to Waiting
     * from any of them.
     */
    sealed class GameState {
        object Waiting : GameState()
        data class Playing(val players: List<Player>, val goldCoins: List<Pair<Int, Int>>) : GameState()
        data class GameOver(val winner: String, val winnerName: String) : GameState()
    }

    private val _gameState = MutableStateFlow<GameState>(GameState.Waiting)
    val gameState: StateFlow<GameState> = _gameState.asStateFlow()

    /**
     * The id here links the local player to its Player entry in the game state. Every local-only
     * check compares against it.
     */
    private val _playerData = MutableStateFlow(PlayerData())
    val playerData: StateFlow<PlayerData> = _playerData.asStateFlow()

    private val _connectedPlayers = MutableStateFlow<List<Player>>(emptyList())
    val connectedPlayers: StateFlow<List<Player>> = _connectedPlayers.asStateFlow()

    private val _isHost = MutableStateFlow(false)
    val isHost: StateFlow<Boolean> = _isHost.asStateFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _shops = MutableStateFlow<List<Shop>>(emptyList())
    val shops: StateFlow<List<Shop>> = _shops.asStateFlow()

    /**
     * Mirrors PlayerData.weapons. purchaseWeapon and useWeapon update both lists together.
     */
    private val _weapons = MutableStateFlow<List<Weapon>>(emptyList())
    val weapons: StateFlow<List<Weapon>> = _weapons.asStateFlow()

    private val _isPaused = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused.asStateFlow()

    /**
     * Holds the shop whose cell the local head entered. It stays non-null while the game is paused
     * for that shop, and resumeGame sets it back to null.
     */
    private val _shopTriggered = MutableStateFlow<Shop?>(null)
    val shopTriggered: StateFlow<Shop?> = _shopTriggered.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * changeDirection writes only nextDirection, and each tick copies it into currentDirection.
     * The reversal check therefore compares against the direction actually moved last. For
     * example, while moving RIGHT, pressing UP and then LEFT within one tick leaves UP, because
     * LEFT is still checked against RIGHT.
     */
    private var currentDirection = Direction.RIGHT
    private var nextDirection = Direction.RIGHT
    /**
     * Set only by createGame. It is a six-digit number as text.
     */
    private var serverCode = ""

    companion object {
        const val GRID_SIZE = 30
        /**
         * Delay between ticks, in milliseconds.
         */
        const val GAME_SPEED = 200L
    }

    /**
     * Shops are placed once for the whole life of this view model. Later games and disconnects
     * reuse the same shops.
     */
    init {
        generateShops()
    }

    private fun generateShops() {
        // These are three price tiers. Shop i gets tier i % 3, so Shops 1 and 4 sell Sword and
        // Bow, Shops 2 and 5 sell Axe and Spear, and Shop 3 sells Gun and Bomb. Shops in the same
        // tier share the same Weapon instances.
        val weaponOptions = listOf(
            listOf(
                Weapon(name = "Sword", icon = "\u2694\ufe0f", damage = 25, price = 50),
                Weapon(name = "Bow", icon = "\ud83c\udff9", damage = 20, price = 40)
            ),
            listOf(
                Weapon(name = "Axe", icon = "\ud83e\ude93", damage = 30, price = 60),
                Weapon(name = "Spear", icon = "\ud83d\udd31", damage = 35, price = 70)
            ),
            listOf(
                Weapon(name = "Gun", icon = "\ud83d\udd2b", damage = 50, price = 100),
                Weapon(name = "Bomb", icon = "\ud83d\udca3", damage = 75, price = 150)
            )
        )

        // nextInt(5, 25) returns 5 to 24, which keeps every shop at least five cells away from
        // each edge.
        _shops.value = (0..4).map { i ->
            val x = Random.nextInt(5, GRID_SIZE - 5)
            val y = Random.nextInt(5, GRID_SIZE - 5)
            Shop(
                name = "Shop ${i + 1}",
                x = x,
                y = y,
                weapons = weaponOptions[i % weaponOptions.size]
            )
        }
    }

    /**
     * The host lobby holds only the local player, at the default cell (15,15). If startGame runs
     * with this single player, the first tick finds at most one player alive and ends the game
     * with the host as winner.
     */
    fun createGame() {
        viewModelScope.launch {
            try {
                _isHost.value = true
                serverCode = generateServerCode()
                _isConnected.value = true
                _connectedPlayers.value = listOf(
                    Player(id = _playerData.value.id, name = "Host", color = Color.Blue)
                )
                Log.d(TAG, "Game created with server code: $serverCode")
            } catch (e: Exception) {
                Log.e(TAG, "Error creating game", e)
                _isConnected.value = false
            }
        }
    }

    fun joinGame(serverCode: String) {
        viewModelScope.launch {
            try {
                // Only the length of the code is checked. Any six-character string connects, and
                // the player list is simulated rather than fetched.
                if (serverCode.length == 6) {
                    _isConnected.value = true
                    _isHost.value = false
                    Log.d(TAG, "Connected to game with server code: $serverCode")
                    
                    // Simulate other players
                    _connectedPlayers.value = listOf(
                        Player(name = "Host", snake = listOf(Pair(Random.nextInt(5, 25), Random.nextInt(5, 25))), color = Color.Blue),
                        Player(id = _playerData.value.id, name = "You", snake = listOf(Pair(Random.nextInt(5, 25), Random.nextInt(5, 25))), color = getRandomColor())
                    )
                } else {
                    Log.e(TAG, "Invalid server code")
                    _isConnected.value = false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error joining game", e)
                _isConnected.value = false
            }
        }
    }

    fun quickJoinGame() {
        viewModelScope.launch {
            try {
                // Simulate searching for available lobbies
                delay(1500) // Simulate network delay
                
                // Simulate a one-in-four chance of finding a lobby
                val foundLobby = Random.nextBoolean() && Random.nextBoolean()
                
                if (foundLobby) {
                    // Successfully joined a public lobby
                    _isConnected.value = true
                    _isHost.value = false
                    Log.d(TAG, "Quick joined a public game")
                    
                    // Simulate other players in the lobby
                    _connectedPlayers.value = listOf(
                        Player(name = "Host", snake = listOf(Pair(Random.nextInt(5, 25), Random.nextInt(5, 25))), color = Color.Blue),
                        Player(id = _playerData.value.id, name = "You", snake = listOf(Pair(Random.nextInt(5, 25), Random.nextInt(5, 25))), color = getRandomColor())
                    )
                    
                    // Auto-start the game after a short delay
                    delay(2000)
                    // _isConnected was set just above, so startGame's guard lets this call
                    // through.
                    startGame()
                } else {
                    // No lobby found
                    _errorMessage.value = "No public lobbies available at the moment. Try creating your own game or check back later!"
                    Log.d(TAG, "No public lobbies found")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error quick joining game", e)
                _errorMessage.value = "Failed to find available lobbies. Please try again."
                _isConnected.value = false
            }
        }
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    private fun generateServerCode(): String {
        // The range spans exactly the six-digit numbers, so a generated code always passes
        // joinGame's length check.
        return (100000..999999).random().toString()
    }

    private fun getRandomColor(): Color {
        val colors = listOf(Color.Red, Color.Green, Color.Blue, Color.Yellow, Color.Magenta, Color.Cyan, Color(0xFFFF6B35))
        // The pick is independent of other players, so the local snake can get the same Color.Blue
        // the simulated host uses.
        return colors[Random.nextInt(colors.size)]
    }

    fun startGame() {
        // The guard returns only when the caller is neither host nor connected. Either flag alone
        // is enough to start.
        if (!_isHost.value && !_isConnected.value) return

        viewModelScope.launch {
            // Coins are generated after the player list is final, so isPositionOccupied can keep
            // them off the snakes' starting cells.
            val goldCoins = generateGoldCoins()
            _gameState.value = GameState.Playing(_connectedPlayers.value, goldCoins)
            startGameLoop()
        }
    }

    private fun generateGoldCoins(): List<Pair<Int, Int>> {
        val coins = mutableListOf<Pair<Int, Int>>()
        // Each coin is redrawn until its cell holds neither a shop nor a snake segment. At most
        // five shop cells and a few snake cells out of 900 are blocked, so the loop ends quickly.
        for (i in 0 until 20) {
            var x: Int
            var y: Int
            do {
                x = Random.nextInt(GRID_SIZE)
                y = Random.nextInt(GRID_SIZE)
            } while (isPositionOccupied(Pair(x, y)))
            coins.add(Pair(x, y))
        }
        return coins
    }

    private fun isPositionOccupied(position: Pair<Int, Int>): Boolean {
        return _shops.value.any { it.x == position.first && it.y == position.second } ||
                _connectedPlayers.value.any { player ->
                    player.snake.any { it == position }
                }
    }

    private fun startGameLoop() {
        viewModelScope.launch {
            // The condition is rechecked after every tick, so the loop ends on the tick after the
            // state becomes GameOver or Waiting. While paused it keeps cycling without updating.
            while (_gameState.value is GameState.Playing) {
                delay(GAME_SPEED)
                if (!_isPaused.value) {
                    updateGame()
                }
            }
        }
    }

    /**
     * updatePlayerMovement is applied to every living player, but it returns remote players
     * unchanged. Only the local snake moves, and dead players are carried over as they are.
     */
    private fun updateGame() {
        val currentState = _gameState.value
        if (currentState !is GameState.Playing) return

        val updatedPlayers = currentState.players.map { player ->
            if (!player.isAlive) return@map player

            updatePlayerMovement(player, currentState)
        }

        // Check win condition
        val alivePlayers = updatedPlayers.filter { it.isAlive }
        // For example, with the host and the local player, a local crash leaves only the host
        // alive, so the host becomes the winner. With no one alive, winnerName is "No Winner".
        if (alivePlayers.size <= 1) {
            val winner = alivePlayers.firstOrNull()
            _gameState.value = GameState.GameOver(
                winner = winner?.id ?: "",
                winnerName = winner?.name ?: "No Winner"
            )
            return
        }

        // Keep coins already collected during this tick removed
        val latestState = _gameState.value
        // updatePlayerMovement may already have written a Playing state with a coin removed. Its
        // player list is stale, so only its coins are kept, paired with updatedPlayers.
        val goldCoins = if (latestState is GameState.Playing) latestState.goldCoins else currentState.goldCoins
        _gameState.value = GameState.Playing(updatedPlayers, goldCoins)
    }

    private fun updatePlayerMovement(player: Player, currentState: GameState.Playing): Player {
        // Only handle movement for local player
        if (player.id != _playerData.value.id) return player

        currentDirection = nextDirection
        // For example, a head at (15,15) moving UP gives (15,14).
        val newHead = when (currentDirection) {
            Direction.UP -> Pair(player.snake.first().first, player.snake.first().second - 1)
            Direction.DOWN -> Pair(player.snake.first().first, player.snake.first().second + 1)
            Direction.LEFT -> Pair(player.snake.first().first - 1, player.snake.first().second)
            Direction.RIGHT -> Pair(player.snake.first().first + 1, player.snake.first().second)
        }

        // Check collisions
        if (isCollision(newHead, player.snake) || isOutOfBounds(newHead)) {
            // Death zeroes health but keeps the snake in place. updateGame's win check on this
            // same tick then sees the player as dead.
            return player.copy(health = 0, isAlive = false)
        }

        // The new head is added and the last cell dropped, so the length never changes. A one-cell
        // snake simply becomes [newHead].
        val newSnake = listOf(newHead) + player.snake.dropLast(1)
        var updatedGold = player.gold

        // Check gold collection
        if (currentState.goldCoins.contains(newHead)) {
            // Each coin is worth 10 gold. For example, 4 coins give 40 gold, enough for the Bow
            // but not the Sword.
            updatedGold += 10
            val updatedCoins = currentState.goldCoins - newHead
            // The players written here are stale. updateGame replaces them with updatedPlayers at
            // the end of the tick and keeps only these coins.
            _gameState.value = GameState.Playing(currentState.players, updatedCoins)
            
            if (player.id == _playerData.value.id) {
                // This keeps PlayerData.gold equal to the snake's gold, which purchaseWeapon
                // relies on when it deducts from both.
                _playerData.value = _playerData.value.copy(gold = updatedGold)
            }
        }

        // Check shop interactions
        val nearbyShop = _shops.value.find { it.x == newHead.first && it.y == newHead.second }
        if (nearbyShop != null && player.id == _playerData.value.id) {
            _shopTriggered.value = nearbyShop
            // The shop stays on its cell. After resumeGame, the next tick moves the head off it,
            // so the shop fires again only if the snake comes back.
            pauseGame()
        }

        return player.copy(
            snake = newSnake,
            gold = updatedGold
        )
    }

    private fun isCollision(position: Pair<Int, Int>, snake: List<Pair<Int, Int>>): Boolean {
        return snake.contains(position)
    }

    private fun isOutOfBounds(position: Pair<Int, Int>): Boolean {
        // Valid coordinates are 0 to GRID_SIZE - 1 on both axes.
        return position.first < 0 || position.first >= GRID_SIZE ||
               position.second < 0 || position.second >= GRID_SIZE
    }

    fun changeDirection(direction: Direction) {
        // Prevent reverse direction
        val invalidDirection = when (direction) {
            Direction.UP -> currentDirection == Direction.DOWN
            Direction.DOWN -> currentDirection == Direction.UP
            Direction.LEFT -> currentDirection == Direction.RIGHT
            Direction.RIGHT -> currentDirection == Direction.LEFT
        }
        
        if (invalidDirection) return
        nextDirection = direction
    }

    fun pauseGame() {
        _isPaused.value = true
    }

    fun resumeGame() {
        _isPaused.value = false
        _shopTriggered.value = null
    }

    fun purchaseWeapon(weapon: Weapon) {
        val currentGold = _playerData.value.gold
        // If gold is short, nothing changes and nothing is reported. For example, 60 gold buys the
        // Axe for 60 and leaves 0.
        if (currentGold >= weapon.price) {
            _playerData.value = _playerData.value.copy(
                gold = currentGold - weapon.price,
                weapons = _playerData.value.weapons + weapon
            )
            _weapons.value = _weapons.value + weapon
            // The local snake's gold in the game state pays too, since collected coins are added
            // to it and copied back into playerData.
            val currentState = _gameState.value
            // Outside Playing there is no snake entry, so only PlayerData is charged.
            if (currentState is GameState.Playing) {
                _gameState.value = currentState.copy(players = currentState.players.map {
                    if (it.id == _playerData.value.id) it.copy(gold = it.gold - weapon.price) else it
                })
            }
            Log.d(TAG, "Purchased weapon: ${weapon.name}")
        }
    }

    /**
     * Damages the nearest other living player by weapon.damage. The weapon is removed in every
     * case, even when the game is not Playing or no enemy is left. The list minus removes only the
     * first matching instance, so a weapon bought twice leaves one copy.
     */
    fun useWeapon(weapon: Weapon) {
        val currentState = _gameState.value
        if (currentState is GameState.Playing) {
            // Find the nearest enemy player
            val localPlayer = currentState.players.find { it.id == _playerData.value.id }
            if (localPlayer != null) {
                val nearestEnemy = findNearestEnemy(localPlayer, currentState.players)
                if (nearestEnemy != null) {
                    attackPlayer(nearestEnemy, weapon.damage)
                }
            }
        }
        
        // Remove weapon from player's inventory
        _weapons.value = _weapons.value - weapon
        _playerData.value = _playerData.value.copy(
            weapons = _playerData.value.weapons - weapon
        )
    }

    /**
     * Distance is the Manhattan distance between heads. For example, heads at (10,10) and (13,14)
     * are 3 + 4 = 7 apart. On ties, minByOrNull keeps the earlier player in list order.
     */
    private fun findNearestEnemy(player: Player, allPlayers: List<Player>): Player? {
        val playerHead = player.snake.first()
        return allPlayers
            .filter { it.id != player.id && it.isAlive }
            .minByOrNull { enemy ->
                val enemyHead = enemy.snake.first()
                abs(playerHead.first - enemyHead.first) + abs(playerHead.second - enemyHead.second)
            }
    }

    /**
     * Health is clamped at 0, and isAlive turns false once damage reaches the current health. For
     * example, 100 health hit by a Bomb (75) drops to 25. A second Bomb brings it to 0 and kills.
     * The win check reacts on the next tick.
     */
    private fun attackPlayer(target: Player, damage: Int) {
        val currentState = _gameState.value
        if (currentState is GameState.Playing) {
            val updatedPlayers = currentState.players.map { player ->
                if (player.id == target.id) {
                    player.copy(
                        health = (player.health - damage).coerceAtLeast(0),
                        isAlive = (player.health - damage) > 0
                    )
                } else {
                    player
                }
            }
            
            _gameState.value = GameState.Playing(updatedPlayers, currentState.goldCoins)
            
            // Update local player data if this was an attack on the local player
            if (target.id == _playerData.value.id) {
                val newHealth = (_playerData.value.health - damage).coerceAtLeast(0)
                _playerData.value = _playerData.value.copy(health = newHealth)
            }
        }
    }

    /**
     * Setting the state to Waiting ends the game loop. Shops, serverCode, PlayerData (gold,
     * health, weapons) and the pause flag are left as they were.
     */
    fun disconnect() {
        viewModelScope.launch {
            try {
                _isConnected.value = false
                _isHost.value = false
                _connectedPlayers.value = emptyList()
                _gameState.value = GameState.Waiting
                Log.d(TAG, "Disconnected from game")
            } catch (e: Exception) {
                Log.e(TAG, "Error disconnecting", e)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        disconnect()
    }

    /**
     * The local player's profile. Its gold and weapons are the source that purchaseWeapon reads,
     * and its health is changed only by attackPlayer when the local player is the target.
     */
    data class PlayerData(
        val id: String = UUID.randomUUID().toString(),
        val health: Int = 100,
        val gold: Int = 0,
        val score: Int = 0,
        val weapons: List<Weapon> = emptyList()
    )
}
