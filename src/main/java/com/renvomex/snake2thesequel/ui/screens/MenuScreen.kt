/*
 * Draws the main menu from SplashViewModel's flows. It shows the high score passed in and the
 * saved player's level, experience, money and games. Its buttons hand a Screen to the app's
 * navigation. Below them is either a sign-in form or the signed-in name, then a numbered
 * leaderboard. The screen holds no game state; its only local state is the unsent text of the
 * sign-in form.
 */
package com.renvomex.snake2thesequel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.renvomex.snake2thesequel.R
import com.renvomex.snake2thesequel.Screen
import com.renvomex.snake2thesequel.ui.viewmodel.SplashViewModel

@Composable
fun MenuScreen(viewModel: SplashViewModel, highScore: Int, onOpen: (Screen) -> Unit) {
    val player by viewModel.playerData.collectAsState()
    val isSignedIn by viewModel.isSignedIn.collectAsState()
    val username by viewModel.username.collectAsState()
    val leaderboard by viewModel.leaderboard.collectAsState()
    // Keyed on Unit, so it runs once each time the menu enters composition, not on every
    // recomposition. Coming back from another screen loads the leaderboard again.
    LaunchedEffect(Unit) { viewModel.loadLeaderboard() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        // highScore comes from the Success state, not from playerData, so it is the figure the
        // splash flow read.
        Text("High score: $highScore")
        Text("Level ${player.level} · XP ${player.experience} · Money ${player.money} · Games ${player.gamesPlayed}")
        Button(onClick = { onOpen(Screen.GAME) }) { Text(stringResource(R.string.start_game)) }
        Button(onClick = { onOpen(Screen.BATTLE_ROYALE) }) { Text("Battle royale") }
        Button(onClick = { onOpen(Screen.SETTINGS) }) { Text(stringResource(R.string.settings)) }

        if (isSignedIn) {
            Text("Signed in as $username")
            Button(onClick = { viewModel.signOut() }) { Text("Sign out") }
        } else {
            // The form fields are saveable, so typing survives rotation. They start empty again
            // after a sign-out, when this branch is composed anew.
            var name by rememberSaveable { mutableStateOf("") }
            var password by rememberSaveable { mutableStateOf("") }
            OutlinedTextField(name, { name = it }, label = { Text("Username") })
            OutlinedTextField(
                password, { password = it }, label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation()
            )
            // The name and password are passed through as typed, blank ones included.
            Button(onClick = { viewModel.signIn(name, password) }) { Text("Sign in") }
        }

        Text("Leaderboard", style = MaterialTheme.typography.titleMedium)
        // Each rank is the list position plus one, so the view model's ordering decides the ranks,
        // and the first entry shows as 1.
        leaderboard.forEachIndexed { i, entry ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("${i + 1}. ${entry.username}")
                Text("${entry.score}")
            }
        }
    }
}
