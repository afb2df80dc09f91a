/*
 * Turns the create-user call into an ApiResult, so callers never handle exceptions or raw
 * responses.
 */
package com.renvomex.snake2thesequel.data.repository

import com.renvomex.snake2thesequel.data.model.ApiResult
import com.renvomex.snake2thesequel.data.model.User
import com.renvomex.snake2thesequel.data.remote.ApiService
import com.renvomex.snake2thesequel.util.Constants

class UserRepository(private val apiService: ApiService) {
    suspend fun createAnonymousUser(): ApiResult<User> = try {
        val response = apiService.createUser(Constants.TABLE_USERS, mapOf("app_id" to Constants.APP_ID))
        val user = response.body()
        // A success code with a missing body still counts as an error and reports that code.
        if (response.isSuccessful && user != null) ApiResult.Success(user)
        else ApiResult.Error("Could not create user (HTTP ${response.code()})")
    } catch (e: Exception) {
        // Any thrown exception, network or parsing alike, becomes an Error that carries the
        // exception's message.
        ApiResult.Error("Could not reach the server: ${e.message}")
    }
}
