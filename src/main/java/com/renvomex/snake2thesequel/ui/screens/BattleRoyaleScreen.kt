/*
 * Renders a battle royale match from BattleRoyalViewModel's flows. It shows a lobby to create,
 * join or quick-join a game, then the board with controls while playing, then the winner. Each
 * button only calls a view model method, and the screen redraws from the collected state. Leaving
 * by back or by the Menu button disconnects first. The credits path reads the player's gold before
 * disconnecting and passes it up. A shop dialog shows while shopTriggered holds a shop, and an
 * error dialog shows while errorMessage is set.
 */
package com.renvomex.snake2thesequel.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvomex.snake2thesequel.R
import com.renvomex.snake2thesequel.ui.viewmodel.BattleRoyalViewModel
import com.renvomex.snake2thesequel.ui.viewmodel.BattleRoyalViewModel.GameState

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BattleRoyaleScreen(onBack: () -> Unit, onCredits: (Int) -> Unit) {
    // Scoped to this composable, so each visit to the screen gets a new view model, and leaving
    // the screen clears the old one.
    val viewModel: BattleRoyalViewModel = freshViewModel()
    val state by viewModel.gameState.collectAsState()
    val isConnected by viewModel.isConnected.collectAsState()
    val players by viewModel.connectedPlayers.collectAsState()
    val player by viewModel.playerData.collectAsState()
    val shops by viewModel.shops.collectAsState()
    val weapons by viewModel.weapons.collectAsState()
    val isPaused by viewModel.isPaused.collectAsState()
    val shop by viewModel.shopTriggered.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    // Back and the Menu button share this lambda, so both end the connection before navigating
    // away.
    val leave = {
        viewModel.disconnect()
        onBack()
    }
    BackHandler(onBack = leave)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("Battle royale", style = MaterialTheme.typography.headlineSmall)
        when (val s = state) {
            // While connected, the lobby shows the player list, Start and Leave. Otherwise it
            // shows the ways into a game.
            GameState.Waiting -> if (isConnected) {
                Text("Players: " + players.joinToString { it.name })
                Button(onClick = { viewModel.startGame() }) { Text(stringResource(R.string.start_game)) }
                Button(onClick = { viewModel.disconnect() }) { Text("Leave") }
            } else {
                // Saveable, so a typed code survives rotation. Because it sits inside this branch,
                // it starts empty again once the player connects and later leaves.
                var code by rememberSaveable { mutableStateOf("") }
                Button(onClick = { viewModel.createGame() }) { Text("Create game") }
                OutlinedTextField(code, { code = it }, label = { Text("Game code") })
                Button(onClick = { viewModel.joinGame(code) }) { Text("Join") }
                Button(onClick = { viewModel.quickJoinGame() }) { Text("Quick join") }
            }
            is GameState.Playing -> {
                // In a map sum the right side wins on shared keys. So a living snake's cell hides
                // a shop, and a shop hides a coin. Dead players are left off the board entirely.
                val cells = s.goldCoins.associateWith { Color(0xFFFFC107) } +
                    shops.associate { (it.x to it.y) to Color(0xFF6A1B9A) } +
                    s.players.filter { it.isAlive }.flatMap { p -> p.snake.map { it to p.color } }
                // Only coins and shops get labels. A shop label replaces a coin label at the same
                // cell.
                Board(BattleRoyalViewModel.GRID_SIZE, cells, s.goldCoins.associateWith { "$" } + shops.associate { (it.x to it.y) to "🏪" })
                Text("Gold: ${player.gold} · Health: ${player.health}")
                // Arrows passes 0 to 3, which index Direction.entries. This works only while
                // Direction lists up, down, left and right in that order.
                Arrows { viewModel.changeDirection(BattleRoyalViewModel.Direction.entries[it]) }
                // One button both pauses and resumes, and its label follows the current isPaused.
                Button(onClick = { if (isPaused) viewModel.resumeGame() else viewModel.pauseGame() }) {
                    Text(if (isPaused) "Resume" else "Pause")
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    weapons.forEach { w -> Button(onClick = { viewModel.useWeapon(w) }) { Text("${w.icon} Use ${w.name}") } }
                }
            }
            is GameState.GameOver -> {
                Text("Winner: ${s.winnerName}", style = MaterialTheme.typography.titleLarge)
                // The gold is read into a local before disconnect runs, so the value handed up is
                // the one this screen shows.
                Button(onClick = {
                    val gold = player.gold
                    viewModel.disconnect()
                    onCredits(gold)
                }) { Text(stringResource(R.string.credits)) }
            }
        }
        // Shown in every state, so the player can always leave. It disconnects just as back does.
        Button(onClick = leave) { Text("Menu") }
    }

    // The dialog stays up while shopTriggered is non-null. Both dismissal and Close call
    // resumeGame.
    shop?.let { open ->
        AlertDialog(
            onDismissRequest = { viewModel.resumeGame() },
            title = { Text(open.name) },
            text = {
                Column {
                    open.weapons.forEach { w ->
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("${w.icon} ${w.name} · damage ${w.damage} · ${w.price} gold")
                            // Buying only calls purchaseWeapon. The view model decides whether the
                            // player's gold covers the price.
                            TextButton(onClick = { viewModel.purchaseWeapon(w) }) { Text("Buy ${w.name}") }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { viewModel.resumeGame() }) { Text("Close") } }
        )
    }
    // Errors stay on screen until OK or a dismissal calls clearErrorMessage.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { viewModel.clearErrorMessage() },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { viewModel.clearErrorMessage() }) { Text("OK") } }
        )
    }
}
