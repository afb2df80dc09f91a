/*
 * A Retrofit interface with one suspend POST. The path segment names the table, and Gson turns the
 * reply body into a User.
 */
package com.renvomex.snake2thesequel.data.remote

import com.renvomex.snake2thesequel.data.model.User
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    // Creates a row in the table; the body names the app (app_id)
    @POST("{table}")
    suspend fun createUser(@Path("table") table: String, @Body body: Map<String, String>): Response<User>
}
