package com.renvomex.snake2thesequel.ui.viewmodel

// Level before and after a level up
data class LevelUpData(
    val oldLevel: Int,
    val newLevel: Int
)
