/*
 * Turns a finished game's score into rewards and level ups for the stored player record.
 * processGameEnd reads the saved PlayerData, then adds gold, experience, the score total and one
 * played game. It levels up for as long as the data allows and publishes the result through
 * playerData. When the level rose, it also publishes the change through levelUpData, then writes
 * the data and the score back to preferences. Both flows keep their defaults until processGameEnd
 * runs.
 */
package com.renvomex.snake2thesequel.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.renvomex.snake2thesequel.data.local.PreferencesManager
import com.renvomex.snake2thesequel.data.model.PlayerData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CreditsViewModel(application: Application) : AndroidViewModel(application) {
    private val preferencesManager = PreferencesManager(application)
    
    private val _playerData = MutableStateFlow(PlayerData())
    val playerData: StateFlow<PlayerData> = _playerData.asStateFlow()
    
    private val _levelUpData = MutableStateFlow<LevelUpData?>(null)
    val levelUpData: StateFlow<LevelUpData?> = _levelUpData.asStateFlow()
    
    fun processGameEnd(finalScore: Int) {
        val currentData = preferencesManager.getPlayerData()
        val oldLevel = currentData.level
        
        // Calculate rewards based on score
        val goldEarned = finalScore * 10
        // Example: a score of 12 gives 120 gold and 60 experience; a score of 0 gives no rewards
        // but still counts a played game.
        val experienceEarned = finalScore * 5
        
        // Update player data
        var newData = currentData
            .addMoney(goldEarned)
            .addExperience(experienceEarned)
            .copy(
                totalScore = currentData.totalScore + finalScore,
                gamesPlayed = currentData.gamesPlayed + 1
            )
        
        // Check for level ups
        while (newData.canLevelUp()) {
            // The loop lets one large score pass several levels at once, so levelUpData can span
            // more than one level, such as 3 to 5.
            newData = newData.levelUp()
        }
        
        // Handle level up event
        if (newData.level > oldLevel) {
            // A game with no level gain leaves the previous LevelUpData in place.
            _levelUpData.value = LevelUpData(oldLevel, newData.level)
        }
        
        // Save updated data
        _playerData.value = newData
        preferencesManager.savePlayerData(newData)
        preferencesManager.saveHighScore(finalScore)
    }
}
