package com.renvomex.snake2thesequel.data.model

// A user as the API creates it
data class User(val id: String)
