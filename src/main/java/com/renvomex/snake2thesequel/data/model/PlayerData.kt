/*
 * An immutable progress record: every change returns a copy and never alters the receiver.
 */
package com.renvomex.snake2thesequel.data.model

/**
 * The player's saved progress. Each level needs level * 100 experience; levelUp spends it.
 */
data class PlayerData(
    val level: Int = 1,
    val experience: Int = 0,
    val money: Int = 0,
    val totalScore: Int = 0,
    val gamesPlayed: Int = 0
) {
    private val experienceForNextLevel: Int get() = level * 100

    fun addMoney(amount: Int) = copy(money = money + amount)

    fun addExperience(amount: Int) = copy(experience = experience + amount)

    fun canLevelUp() = experience >= experienceForNextLevel

    /**
     * For example, level 2 with 250 experience becomes level 3 with 50. Callers check canLevelUp
     * first, because levelUp does not check it itself.
     */
    fun levelUp() = copy(level = level + 1, experience = experience - experienceForNextLevel)
}
