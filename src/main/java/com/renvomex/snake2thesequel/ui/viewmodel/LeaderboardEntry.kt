/*
 * One username and its score, sorted by score for the leaderboard.
 */
package com.renvomex.snake2thesequel.ui.viewmodel

data class LeaderboardEntry(
    val username: String,
    val score: Int
)
