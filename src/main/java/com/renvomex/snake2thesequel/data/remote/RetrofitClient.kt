/*
 * Each call builds a new Retrofit instance with a Gson converter and returns a new ApiService.
 * Nothing is cached between calls.
 */
package com.renvomex.snake2thesequel.data.remote

import com.renvomex.snake2thesequel.util.Constants
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * The system property api.base.url, when set, replaces Constants.BASE_URL: runs and tests point
     * it at the users API stand-in on this machine.
     */
    fun getApiService(): ApiService = Retrofit.Builder()
        .baseUrl(System.getProperty("api.base.url") ?: Constants.BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
