/*
 * Wraps a call's outcome as data, as an error message, or as a loading marker.
 */
package com.renvomex.snake2thesequel.data.model

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(val message: String) : ApiResult<Nothing>()
    object Loading : ApiResult<Nothing>()
}
