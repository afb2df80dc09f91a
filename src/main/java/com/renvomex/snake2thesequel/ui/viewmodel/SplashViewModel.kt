/*
 * Prepares the start screen by loading stored player data and sign-in state, making sure a user id
 * exists, and keeping a top-ten leaderboard. initializeUser is the only method that moves uiState
 * out of Loading. It reuses a stored login when present; otherwise it asks UserRepository to
 * create an anonymous user and saves that user's id. signIn and signOut update preferences
 * together with the isSignedIn and username flows, and signIn also posts the current high score to
 * the leaderboard. Each public method does its work in a coroutine on viewModelScope.
 */
package com.renvomex.snake2thesequel.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvomex.snake2thesequel.data.local.PreferencesManager
import com.renvomex.snake2thesequel.data.model.ApiResult
import com.renvomex.snake2thesequel.data.model.PlayerData
import com.renvomex.snake2thesequel.data.remote.RetrofitClient
import com.renvomex.snake2thesequel.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SplashViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "SplashViewModel"
    
    private val preferencesManager = PreferencesManager(application)
    private val userRepository = UserRepository(RetrofitClient.getApiService())
    
    /**
     * Becomes Success with the stored high score or Error with the repository's message, and only
     * initializeUser sets it.
     */
    private val _uiState = MutableStateFlow<UiState>(UiState.Loading)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()
    
    private val _playerData = MutableStateFlow(PlayerData())
    val playerData: StateFlow<PlayerData> = _playerData.asStateFlow()
    
    /**
     * This flag and username describe a named account set by signIn, separate from the anonymous
     * login checked through isLoggedIn.
     */
    private val _isSignedIn = MutableStateFlow(false)
    val isSignedIn: StateFlow<Boolean> = _isSignedIn.asStateFlow()
    
    private val _username = MutableStateFlow("")
    val username: StateFlow<String> = _username.asStateFlow()
    
    private val _leaderboard = MutableStateFlow<List<LeaderboardEntry>>(emptyList())
    val leaderboard: StateFlow<List<LeaderboardEntry>> = _leaderboard.asStateFlow()
    
    sealed class UiState {
        object Loading : UiState()
        data class Success(val highScore: Int) : UiState()
        data class Error(val message: String) : UiState()
    }
    
    fun initializeUser() {
        viewModelScope.launch {
            // Resetting to Loading means a repeated call shows the loading state again until the
            // new result is known.
            _uiState.value = UiState.Loading
            
            // Load player data
            _playerData.value = preferencesManager.getPlayerData()
            
            // Load sign-in state and username
            _isSignedIn.value = preferencesManager.isUserSignedIn()
            _username.value = preferencesManager.getSignedInUsername()
            
            // Check if user is already logged in
            val isLoggedIn = preferencesManager.isLoggedIn()
            
            // Once setLoggedIn(true) is stored, later calls skip the network request and go
            // straight to Success.
            if (isLoggedIn) {
                Log.d(TAG, "User already logged in")
                val highScore = preferencesManager.getHighScore()
                _uiState.value = UiState.Success(highScore)
            } else {
                Log.d(TAG, "Creating anonymous user")
                
                // Create anonymous user
                when (val result = userRepository.createAnonymousUser()) {
                    is ApiResult.Success -> {
                        Log.d(TAG, "User created successfully: ${result.data.id}")
                        // Only this branch stores a user id and sets the login flag, so after an
                        // error the next initializeUser call tries to create the user again.
                        preferencesManager.saveUserId(result.data.id)
                        preferencesManager.setLoggedIn(true)
                        
                        val highScore = preferencesManager.getHighScore()
                        _uiState.value = UiState.Success(highScore)
                    }
                    is ApiResult.Error -> {
                        Log.e(TAG, "Failed to create user: ${result.message}")
                        _uiState.value = UiState.Error(result.message)
                    }
                    is ApiResult.Loading -> {
                        // Loading leaves uiState at Loading, and nothing here retries the request.
                        _uiState.value = UiState.Loading
                    }
                }
            }
        }
    }
    
    fun loadLeaderboard() {
        viewModelScope.launch {
            val leaderboardData = preferencesManager.getLeaderboard()
            // Example: stored scores 40, 90 and 15 become 90, 40, 15; with more than ten entries,
            // only the ten highest remain, and ties keep their stored order.
            _leaderboard.value = leaderboardData.sortedByDescending { it.score }.take(10)
        }
    }
    
    fun signIn(username: String, password: String) {
        viewModelScope.launch {
            preferencesManager.signInUser(username, password)
            _isSignedIn.value = true
            _username.value = username
            
            // Add the user to leaderboard if they have a high score
            val highScore = preferencesManager.getHighScore()
            // A high score of 0 adds no entry, so a player who has not scored yet stays off the
            // leaderboard.
            if (highScore > 0) {
                preferencesManager.addToLeaderboard(username, highScore)
                // loadLeaderboard starts its own coroutine, which reads the leaderboard after
                // addToLeaderboard has already run.
                loadLeaderboard() // Refresh leaderboard
            }
            
            Log.d(TAG, "User signed in: $username")
        }
    }
    
    fun signOut() {
        viewModelScope.launch {
            // Only the named-account state is cleared here; the user id and login flag set by
            // initializeUser stay as they are.
            preferencesManager.signOutUser()
            _isSignedIn.value = false
            _username.value = ""
            Log.d(TAG, "User signed out")
        }
    }
}
