/*
 * Stores player state in the "snake2_prefs" SharedPreferences file, which MainActivity also reads
 * for the user id. It covers login flags, the high score, player progress, sign-in identity, a
 * JSON leaderboard kept with Gson, and snake looks. Writes use apply(), so they finish in the
 * background. The leaderboard changes only through saveHighScore or addToLeaderboard.
 */
package com.renvomex.snake2thesequel.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.renvomex.snake2thesequel.data.model.PlayerData
import com.renvomex.snake2thesequel.ui.viewmodel.LeaderboardEntry
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PreferencesManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("snake2_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    
    // User ID
    fun saveUserId(userId: String) {
        prefs.edit().putString("user_id", userId).apply()
    }
    
    fun getUserId(): String? {
        return prefs.getString("user_id", null)
    }
    
    // Login status
    fun setLoggedIn(isLoggedIn: Boolean) {
        prefs.edit().putBoolean("is_logged_in", isLoggedIn).apply()
    }
    
    fun isLoggedIn(): Boolean {
        return prefs.getBoolean("is_logged_in", false)
    }
    
    // High Score
    fun saveHighScore(score: Int) {
        // Only a strictly higher score is kept. For example, with 120 stored, a score of 150 is
        // saved and, for a signed-in user, added to the leaderboard, while a score of 120 changes
        // nothing.
        val currentHighScore = getHighScore()
        if (score > currentHighScore) {
            prefs.edit().putInt("high_score", score).apply()
            
            // Update leaderboard if user is signed in
            if (isUserSignedIn()) {
                val username = getSignedInUsername()
                addToLeaderboard(username, score)
            }
        }
    }
    
    fun getHighScore(): Int {
        return prefs.getInt("high_score", 0)
    }
    
    // Player Data
    fun savePlayerData(playerData: PlayerData) {
        val editor = prefs.edit()
        editor.putInt("player_level", playerData.level)
        editor.putInt("player_experience", playerData.experience)
        editor.putInt("player_money", playerData.money)
        editor.putInt("total_score", playerData.totalScore)
        editor.putInt("games_played", playerData.gamesPlayed)
        editor.apply()
    }
    
    fun getPlayerData(): PlayerData {
        return PlayerData(
            level = prefs.getInt("player_level", 1),
            experience = prefs.getInt("player_experience", 0),
            money = prefs.getInt("player_money", 0),
            totalScore = prefs.getInt("total_score", 0),
            gamesPlayed = prefs.getInt("games_played", 0)
        )
    }
    
    // Sign in/out
    fun signInUser(username: String, password: String) {
        // The password is never written, and any stored password key is removed.
        val editor = prefs.edit()
        editor.putBoolean("is_signed_in", true)
        editor.putString("signed_in_username", username)
        editor.remove("signed_in_password")
        editor.apply()
    }
    
    fun signOutUser() {
        val editor = prefs.edit()
        editor.putBoolean("is_signed_in", false)
        editor.remove("signed_in_username")
        editor.remove("signed_in_password")
        editor.apply()
    }
    
    fun isUserSignedIn(): Boolean {
        return prefs.getBoolean("is_signed_in", false)
    }
    
    fun getSignedInUsername(): String {
        return prefs.getString("signed_in_username", "") ?: ""
    }
    
    // Leaderboard
    fun addToLeaderboard(username: String, score: Int) {
        // Each username keeps exactly one entry, and the new score replaces the old one even when
        // it is lower. For example, alice at 300 followed by a call with 200 leaves alice at 200.
        val currentLeaderboard = getLeaderboard().toMutableList()
        
        // Remove existing entry for this user
        currentLeaderboard.removeAll { it.username == username }
        
        // Add new entry
        currentLeaderboard.add(LeaderboardEntry(username, score))
        
        // Sort by score descending and keep only top 50
        val sortedLeaderboard = currentLeaderboard
            .sortedByDescending { it.score }
            .take(50)
        
        // Save back to preferences
        val json = gson.toJson(sortedLeaderboard)
        prefs.edit().putString("leaderboard", json).apply()
    }
    
    fun getLeaderboard(): List<LeaderboardEntry> {
        // A missing, unreadable or null result gives an empty list, so the next addToLeaderboard
        // then saves only the new entry.
        val json = prefs.getString("leaderboard", null) ?: return emptyList()
        val type = object : TypeToken<List<LeaderboardEntry>>() {}.type
        return try {
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    // Snake customization
    fun saveSnakeColor(color: Color) {
        prefs.edit().putInt("snake_color", color.toArgb()).apply()
    }
    
    fun getSnakeColor(): Color {
        // When nothing is saved, the colour defaults to black.
        val colorInt = prefs.getInt("snake_color", Color.Black.toArgb())
        return Color(colorInt)
    }
    
    fun saveSnakeHat(hat: String) {
        prefs.edit().putString("snake_hat", hat).apply()
    }
    
    fun getSnakeHat(): String {
        // When nothing is saved, the hat defaults to "None".
        return prefs.getString("snake_hat", "None") ?: "None"
    }
    
    // Clear all data
    fun clearAll() {
        // This also wipes the user id, the leaderboard and the sign-in state.
        prefs.edit().clear().apply()
    }
}
