/*
 * Runs the single-player snake game. GameScreen owns the audio manager and a round counter, and
 * Game draws one round from a GameViewModel. Each restart bumps the round, which re-keys the
 * composition and gives freshViewModel a new key. So a new view model starts and the old one is
 * cleared, while the music keeps playing. Sound effects arrive from the view model as an audio
 * event, which Game plays and then clears. Below the board sit the multiplier shop and the colour
 * and hat pickers, shown whether or not the game is over.
 */
package com.renvomex.snake2thesequel.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvomex.snake2thesequel.R
import com.renvomex.snake2thesequel.audio.AudioManager
import com.renvomex.snake2thesequel.ui.viewmodel.GameViewModel
import com.renvomex.snake2thesequel.ui.viewmodel.GameViewModel.AudioEvent
import com.renvomex.snake2thesequel.ui.viewmodel.GameViewModel.GameState
import com.renvomex.snake2thesequel.ui.viewmodel.GameViewModel.MultiplierType

/**
 * Pairs each button label with the Color value sent to setSnakeColor.
 */
private val snakeColors = listOf(
    "Black" to Color.Black, "Green" to Color(0xFF76FF03), "Blue" to Color(0xFF1565C0), "Purple" to Color(0xFF6A1B9A)
)
/**
 * The view model keeps the hat by name. This map turns that name back into the emoji drawn on the
 * snake, and None maps to an empty label.
 */
private val snakeHats = mapOf("None" to "", "Crown" to "👑", "Top hat" to "🎩", "Cap" to "🧢")

// Names and costs as GameViewModel.purchaseMultiplier charges them
private val boosts = listOf(
    Triple(MultiplierType.SCORE_BOOST, "Score Boost", 100),
    Triple(MultiplierType.GOLD_RUSH, "Gold Rush", 150),
    Triple(MultiplierType.XP_BOOST, "XP Boost", 120)
)

@Composable
fun GameScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered outside the round key, so one player and its music survive restarts.
    val audioManager = remember { AudioManager(context) }
    DisposableEffect(audioManager) {
        audioManager.playBackgroundMusic()
        AudioReleaseOnDispose(audioManager)
    }
    // Each restart is a new game with a new GameViewModel.
    var round by rememberSaveable { mutableIntStateOf(0) }
    key(round) {
        // The round doubles as the view model key, so the new composition also gets a new
        // GameViewModel.
        Game(freshViewModel(round), audioManager, onRestart = { round++ }, onBack = onBack)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Game(viewModel: GameViewModel, audioManager: AudioManager, onRestart: () -> Unit, onBack: () -> Unit) {
    val state by viewModel.gameState.collectAsState()
    val score by viewModel.score.collectAsState()
    val player by viewModel.playerData.collectAsState()
    val audioEvent by viewModel.audioEvents.collectAsState()
    val snakeColor by viewModel.snakeColor.collectAsState()
    val snakeHat by viewModel.snakeHat.collectAsState()
    val isPaused by viewModel.isPaused.collectAsState()
    val multipliers by viewModel.multipliers.collectAsState()

    // Starts the game once per view model, which means once per round.
    LaunchedEffect(viewModel) { viewModel.startGame() }
    // The effect reruns whenever the event changes. Clearing the event afterwards lets the same
    // sound fire again, because an unchanged key would not restart the effect.
    LaunchedEffect(audioEvent) {
        when (audioEvent) {
            AudioEvent.EAT -> audioManager.playEatSound()
            AudioEvent.GAME_OVER -> audioManager.playGameOverSound()
            AudioEvent.LEVEL_UP -> audioManager.playLevelUpSound()
            // NONE is the cleared state itself, so nothing is played and nothing is cleared.
            AudioEvent.NONE -> return@LaunchedEffect
        }
        viewModel.clearAudioEvent()
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(stringResource(R.string.score, score), style = MaterialTheme.typography.titleMedium)
        when (val s = state) {
            is GameState.Playing -> {
                // The food is added last, so it covers a snake cell at the same position.
                val cells = s.snake.associateWith { snakeColor } + (s.food to Color.Red)
                // Unknown names and None both give an empty string, and an empty string means no
                // label.
                val hat = snakeHats[snakeHat].orEmpty()
                // The hat is drawn on the first snake cell. When no hat is chosen, the board gets
                // no labels at all.
                Board(GameViewModel.GRID_SIZE, cells, if (hat.isEmpty()) emptyMap() else mapOf(s.snake.first() to hat))
                Arrows { viewModel.changeDirection(GameViewModel.Direction.entries[it]) }
                // Music pause and resume follow the game pause, based on the isPaused value read
                // at this composition.
                Button(onClick = {
                    if (isPaused) {
                        viewModel.resumeGame()
                        audioManager.resumeBackgroundMusic()
                    } else {
                        viewModel.pauseGame()
                        audioManager.pauseBackgroundMusic()
                    }
                }) { Text(if (isPaused) "Resume" else "Pause") }
            }
            GameState.GameOver -> {
                Text(stringResource(R.string.game_over), style = MaterialTheme.typography.headlineMedium)
                Text(stringResource(R.string.final_score, score))
                Button(onClick = onRestart) { Text(stringResource(R.string.restart_game)) }
            }
        }

        // Shown in every state, so boosts can be bought after game over too.
        Text("Money: ${player.money}")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // A click passes only the type. The view model decides whether the purchase goes
            // through.
            boosts.forEach { (type, name, cost) ->
                Button(onClick = { viewModel.purchaseMultiplier(type) }) { Text("$name ($cost)") }
            }
        }
        // One line for each active multiplier. The duration is shown in seconds, as the view model
        // reports it.
        multipliers.forEach { Text("${it.name} x${it.multiplier}: ${it.duration}s left") }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Colours go to the view model as Color values and come back through snakeColor to
            // paint the board.
            snakeColors.forEach { (name, color) ->
                Button(onClick = { viewModel.setSnakeColor(color) }) {
                    Box(Modifier.size(12.dp).background(color))
                    Text(name, Modifier.padding(start = 4.dp))
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Hats are sent by name, which is the key that snakeHats looks up when drawing.
            snakeHats.keys.forEach { hat -> Button(onClick = { viewModel.setSnakeHat(hat) }) { Text(hat) } }
        }
        Button(onClick = onBack) { Text("Menu") }
    }
}
