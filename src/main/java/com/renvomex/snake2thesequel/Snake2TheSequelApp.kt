/*
 * Holds the app's top-level navigation. A saveable Screen value picks which screen fills the
 * safe-drawing area. Every screen returns to the menu through one shared callback or the system
 * back gesture. The menu is gated on SplashViewModel's uiState: it shows a loading text, an error
 * with a retry, or MenuScreen once the state succeeds. A battle royale match hands its gold up
 * into matchGold, and the credits screen receives that gold as a score divided by ten.
 */
package com.renvomex.snake2thesequel

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renvomex.snake2thesequel.ui.screens.BattleRoyaleScreen
import com.renvomex.snake2thesequel.ui.screens.CreditsScreen
import com.renvomex.snake2thesequel.ui.screens.GameScreen
import com.renvomex.snake2thesequel.ui.screens.MenuScreen
import com.renvomex.snake2thesequel.ui.screens.SettingsScreen
import com.renvomex.snake2thesequel.ui.viewmodel.SplashViewModel

enum class Screen { MENU, GAME, BATTLE_ROYALE, CREDITS, SETTINGS }

@Composable
fun Snake2TheSequelApp(splashViewModel: SplashViewModel = viewModel()) {
    var screen by rememberSaveable { mutableStateOf(Screen.MENU) }
    // Saveable, so the credits screen still gets this match's gold after a configuration change.
    var matchGold by rememberSaveable { mutableIntStateOf(0) }
    val uiState by splashViewModel.uiState.collectAsState()

    // The splash flow runs at start and again on each return to the menu, so the menu reads the
    // saved figures anew.
    LaunchedEffect(screen) { if (screen == Screen.MENU) splashViewModel.initializeUser() }
    // The handler is only enabled away from the menu, so a back press on the menu falls through to
    // the default handling.
    BackHandler(screen != Screen.MENU) { screen = Screen.MENU }
    // One shared lambda, so every screen's back button leads to the same place.
    val toMenu = { screen = Screen.MENU }

    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.safeDrawingPadding()) {
            when (screen) {
                Screen.GAME -> GameScreen(onBack = toMenu)
                Screen.BATTLE_ROYALE -> BattleRoyaleScreen(onBack = toMenu, onCredits = { gold ->
                    matchGold = gold
                    screen = Screen.CREDITS
                })
                // This is integer division. For example, 95 gold gives a score of 9, and the
                // credits screen then shows 9 × 10 = 90 gold earned.
                Screen.CREDITS -> CreditsScreen(finalScore = matchGold / 10, onBack = toMenu)
                Screen.SETTINGS -> SettingsScreen(onBack = toMenu)
                // Binding uiState to a local lets the smart casts to Error and Success hold,
                // because a delegated property cannot be smart-cast.
                Screen.MENU -> when (val state = uiState) {
                    SplashViewModel.UiState.Loading -> Centered { Text(stringResource(R.string.loading)) }
                    is SplashViewModel.UiState.Error -> Centered {
                        Text(state.message)
                        // Retry reruns the same splash flow that the effect above starts.
                        Button(onClick = { splashViewModel.initializeUser() }) { Text("Try again") }
                    }
                    is SplashViewModel.UiState.Success -> MenuScreen(splashViewModel, state.highScore) { screen = it }
                }
            }
        }
    }
}

/**
 * Stacks its content in a full-size column, centred both vertically and horizontally.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) { content() }
}
