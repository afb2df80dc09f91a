/*
 * Shows the rewards for a finished game. On entry it plays the credits music and asks
 * CreditsViewModel to apply finalScore to the saved player. It then reads the resulting level, and
 * any level-up, from the view model's flows. The gold and experience shown are computed here from
 * finalScore, not read back from the saved data.
 */
package com.renvomex.snake2thesequel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvomex.snake2thesequel.R
import com.renvomex.snake2thesequel.audio.AudioManager
import com.renvomex.snake2thesequel.ui.viewmodel.CreditsViewModel

@Composable
fun CreditsScreen(finalScore: Int, onBack: () -> Unit) {
    // A new view model for each visit to the screen, cleared when the screen leaves composition.
    val viewModel: CreditsViewModel = freshViewModel()
    val player by viewModel.playerData.collectAsState()
    val levelUp by viewModel.levelUpData.collectAsState()
    val context = LocalContext.current
    // Remembered so the music player is created once and survives recomposition.
    val audioManager = remember { AudioManager(context) }
    DisposableEffect(audioManager) {
        audioManager.playCreditsMusic()
        AudioReleaseOnDispose(audioManager)
    }
    // Keyed on the view model, so recomposition does not apply the rewards a second time.
    LaunchedEffect(viewModel) { viewModel.processGameEnd(finalScore) }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.credits), style = MaterialTheme.typography.headlineMedium)
        // The rewards as CreditsViewModel.processGameEnd gives them
        Text("Gold earned: ${finalScore * 10}")
        // For example, a final score of 30 shows 300 gold and 150 experience.
        Text("Experience earned: ${finalScore * 5}")
        // The level comes from the player data after the game end has been processed.
        Text("Level ${player.level}")
        // Shown only while levelUpData is non-null.
        levelUp?.let { Text("Level up! ${it.oldLevel} → ${it.newLevel}", style = MaterialTheme.typography.titleLarge) }
        Button(onClick = onBack) { Text("Menu") }
    }
}
